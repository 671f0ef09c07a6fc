/*
 * Keeps track of which UI scene the game is showing and tells registered listeners when it
 * changes. Integer scene codes become enum values through GameScene.valueOf(int). onUiChanged
 * stores a new scene and then calls the listeners in the order they were added. It skips the
 * callbacks when the scene has not changed. The query methods classify the stored scene, and each
 * returns false before the first change because the scene starts as null.
 */
package com.ixvotec.game;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GameSceneHolder {
	public enum GameScene {
		UI_HOME, UI_MUSIC, UI_HALL, UI_SETTING, UI_GAMEING, UI_RESULT;

		/**
		 * Maps codes 0 to 5 in declaration order, so 4 gives UI_GAMEING. Any other code gives
		 * null, and passing that null to onUiChanged clears the current scene and notifies
		 * listeners with null.
		 */
		public static GameScene valueOf(int value) {
			switch (value) {
			case 0:
				return UI_HOME;
			case 1:
				return UI_MUSIC;
			case 2:
				return UI_HALL;
			case 3:
				return UI_SETTING;
			case 4:
				return UI_GAMEING;
			case 5:
				return UI_RESULT;
			default:
				return null;
			}
		}
	}

	public interface GameSceneListener {
		void onGameSceneChanged(GameScene scene);
	}

	private static GameSceneHolder instance = null;

	public synchronized static GameSceneHolder getInstance() {
		if (instance == null) {
			instance = new GameSceneHolder();
		}
		return instance;
	}

	private GameScene currentScene = null;
	/**
	 * Holds GameSceneListener objects in a raw list. A listener added twice is called twice, and
	 * one remove call drops only one of the entries.
	 */
	private List listeners = null;

	private GameSceneHolder() {
		currentScene = null;
		listeners = new ArrayList();
	}

	public void addGameSceneListener(GameSceneListener listener) {
		listeners.add(listener);
	}

	public GameScene getCurrentScene() {
		return currentScene;
	}

	public boolean isGaming() {
		return currentScene == GameScene.UI_GAMEING;
	}

	/**
	 * Home, music, hall and setting count as main pages; gaming, result and null do not.
	 */
	public boolean isMainPageShow() {
		return currentScene == GameScene.UI_HOME || currentScene == GameScene.UI_MUSIC
				|| currentScene == GameScene.UI_HALL || currentScene == GameScene.UI_SETTING;
	}

	public boolean isResultScene() {
		return currentScene == GameScene.UI_RESULT;
	}

	private void notifyListeners(GameScene currentScene) {
		if (listeners == null)
			return;
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			// Listeners run synchronously on the thread that called onUiChanged. The list is
			// iterated directly, so a callback must not add or remove listeners while it runs.
			GameSceneListener listener = (GameSceneListener) it.next();
			listener.onGameSceneChanged(currentScene);
		}
	}

	public void onUiChanged(GameScene currentScene) {
		// Reference comparison works because each enum constant is a single instance, so reporting
		// the same scene again triggers no callbacks.
		if (this.currentScene == currentScene)
			return;
		this.currentScene = currentScene;
		notifyListeners(this.currentScene);
	}

	public void removeGameSceneListener(GameSceneListener listener) {
		listeners.remove(listener);
	}
}
