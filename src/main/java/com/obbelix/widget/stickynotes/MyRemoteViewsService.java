/*
 * Gives a home-screen widget's collection its item views by creating a ListRemoteViewsFactory for
 * each request.
 */
package com.obbelix.widget.stickynotes;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class MyRemoteViewsService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new ListRemoteViewsFactory(this.getApplicationContext(), intent);
	}
}
