package com.obbelix.widget.stickynotes

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

class ActivityAccountLambda5(val account: ActivityAccount) : ActivityResultCallback<ActivityResult> {

    /**
     * Every result reaches lambda5 unfiltered, whatever its result code or data.
     */
    override fun onActivityResult(result: ActivityResult) {
        ActivityAccount.lambda5(account, result)
    }
}
