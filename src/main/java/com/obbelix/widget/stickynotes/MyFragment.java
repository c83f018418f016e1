/*
 * Fragment page that shows one of six images, chosen by the page number passed in its arguments.
 */
package com.obbelix.widget.stickynotes;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class MyFragment extends Fragment {
	
	int mCurrentPage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Arguments must be set before creation; a missing current_page reads as 0.
		mCurrentPage = getArguments().getInt("current_page", 0);
		
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.htu_fragment, container, false);
		
		ImageView iv = (ImageView) v.findViewById(R.id.imFragment);
		
		// Pages 1 to 6 each get their own image; any other number, including the default 0, leaves
		// the image view without a background.
		switch(mCurrentPage) {
		case 1:
			iv.setBackgroundResource(R.drawable.view1);
			break;
		case 2:
			iv.setBackgroundResource(R.drawable.view2);
			break;
		case 3:
			iv.setBackgroundResource(R.drawable.view3);
			break;
		case 4:
			iv.setBackgroundResource(R.drawable.view4);
			break;
		case 5:
			iv.setBackgroundResource(R.drawable.view5);
			break;
			
		case 6:
			iv.setBackgroundResource(R.drawable.view6);
			break;
		}
		
		return v;
		
	}

}
