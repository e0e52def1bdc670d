/*
 * Creates one shared instance on first use and forwards splash progress and message calls to the
 * application object given through setSplashApp; both calls do nothing until that object is set.
 */
package kr.co.galnetra.epub.managers;

import kr.co.galnetra.epub.solution.lifecycle.EpubE4Application;

public class SplashManager {

	private static SplashManager instance;

	private SplashManager() {
		
	}

	public static SplashManager getInstance() {
		if( instance == null ) {
			instance = new SplashManager();
		}
		return instance;
	}

	private EpubE4Application ePubApp;
	public void setSplashApp(EpubE4Application app) {
		this.ePubApp = app;
	}

    public void setProgress(int value) {
        if (ePubApp != null) {
            ePubApp.setProgress(value);
        }
    }
    public void setMessage(String msg) {
        if (ePubApp != null) {
            ePubApp.setMessage(msg);
        }
    }

}
