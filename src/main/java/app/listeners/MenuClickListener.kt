/*
 * Handles taps in the main activity's menus by action code. Depending on the code, it shows a
 * dialog or the gear menu, starts onboarding, opens web pages, the store listing or a mail
 * composer through implicit intents, shows a notice for an unfinished feature, or opens the folder
 * editor. Codes without their own case close the side menu or hide the main menu. When no app can
 * handle an intent, startActivity throws ActivityNotFoundException. Some codes catch it and show a
 * toast, and others ignore it.
 */
package app.listeners

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import com.obbelix.widget.stickynotes.ActivityMain
import com.obbelix.widget.stickynotes.ActivityOnboarding
import com.obbelix.widget.stickynotes.R

class MenuClickListener(private val main: ActivityMain, private val action: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            // Codes as ActivityMain sets them: 3 the info row (about dialog), 1 the layout row and
            // 2 the sort row (both open the gear menu, where those options are), 0 the plans row.
            3 -> main.showDialog(main.dialogAbout)
            1 -> main.setGearMenuVisible(false)
            2 -> main.setGearMenuVisible(false)

            0 -> {
                val intent = Intent(main, ActivityOnboarding::class.java)
                intent.putExtra("initView", 1)
                main.startActivity(intent)
            }

            // ACTION_VIEW with an https URI lets a browser or a matching app open the page; if no
            // handler exists, the catch shows a toast.
            4 -> try {
                val intent = Intent()
                intent.data = Uri.parse("https://youtu.be/NnyZQaOnR1I")
                intent.action = Intent.ACTION_VIEW
                main.startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(main, main.getString(R.string.prompt_app_not_found), Toast.LENGTH_SHORT).show()
            }

            5 -> try {
                val intent = Intent()
                intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.obbelix.widget.stickynotes")
                intent.action = Intent.ACTION_VIEW
                main.startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(main, main.getString(R.string.prompt_no_market_apps), Toast.LENGTH_SHORT).show()
            }

            6 -> {
                // ACTION_SENDTO with a mailto URI limits the choice of handler to mail apps.
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.data = Uri.parse("mailto:feedback@developer.example?subject=WeeNote Android")
                try {
                    main.startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(main, main.getString(R.string.error_no_compat_app), Toast.LENGTH_SHORT).show()
                }

            }

            // Failures here are caught and ignored, so the user gets no message when nothing opens
            // the link.
            7 -> try {
                val intent = Intent()
                intent.data = Uri.parse("https://www.reddit.com/r/weenote")
                intent.action = Intent.ACTION_VIEW
                main.startActivity(intent)
            } catch (e: Exception) {
            }

            8 -> try {
                val intent = Intent()
                intent.data = Uri.parse("https://twitter.com/ExampleDeveloper")
                intent.action = Intent.ACTION_VIEW
                main.startActivity(intent)
            } catch (e: Exception) {
            }

            9 -> try {
                val intent = Intent()
                intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.obbelix.app.spidermate")
                intent.action = Intent.ACTION_VIEW
                main.startActivity(intent)
            } catch (e: Exception) {
            }

            10 -> {
                val prompt = main.getString(R.string.feature_incomplete)
                main.showToast(prompt)
            }


            11 -> {
                main.hideDialog()
                main.openFolderEditor(null, 0)
            }

            else -> {
                // The side menu counts as fully open when translationX equals 240dp in pixels, for
                // example 720 px at density 3.0. In that case only setMenuOpen(false) runs. The
                // comparison is exact, so any other offset takes the hideMainMenu path.
                if (main != null && main.cvMenuMain.translationX == 240 * main.density) {
                    main.setMenuOpen(false)
                    return
                }
                main?.hideMainMenu()
            }
        }
    }
}
