package com.evtavan.cellotuner.startup;

import android.app.Application;

import app.util.KeyValueStore;
import core.base.app.utils.UiUtils;

public class TunerApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		KeyValueStore.init(this);
		UiUtils.init(this);
	}
}
