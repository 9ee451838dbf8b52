package com.dalvavik.mynotes.ui.fragment;

import com.dalvavik.mynotes.data.data.LotusDBView;

/**
 * Implemented by whatever hosts a list to react when the user picks another view.
 */
public interface ChangeViewListener {
	/**
	 * callback changed Lotus Domino view
	 * @param newView - new Lotus Domino view
	 * @return boolean value - <i>true</i> if change is processed or <i>false</i> in other cases
	 */
	boolean changeView(LotusDBView newView);
}
