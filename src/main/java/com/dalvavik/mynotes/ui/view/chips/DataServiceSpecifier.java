package com.dalvavik.mynotes.ui.view.chips;

import com.dalvavik.mynotes.data.service.DataService;

/**
 * An address suggester that also asks the desktop agent's directories.
 */
public interface DataServiceSpecifier {
    void setDataService(DataService service);
}
