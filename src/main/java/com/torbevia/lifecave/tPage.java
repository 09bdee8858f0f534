/*
 * Holds one page with up to ten menu links, each with condition slots beside a target in toPage. A
 * target may be written "page:label". linkMenuStr gives the label after the first colon, and
 * linkName gives the part before it only when linkType is 2. With "cave:Enter", linkMenuStr gives
 * "Enter" and linkName gives "cave".
 */
package com.torbevia.lifecave;

// page struct with menu links to other pages
final class tPage {
    final static int CTXT_PAGE_MENU_MAX = 10;
    
    int cond[] = new int[CTXT_PAGE_MENU_MAX];
    String condName[] = new String[CTXT_PAGE_MENU_MAX];
    int condVal[] = new int[CTXT_PAGE_MENU_MAX];
    String toPage[] = new String[CTXT_PAGE_MENU_MAX];
    String tagArry[];
    int linkType;

    // get name
    String name() {
        // tagArry must be filled before this is called.
        return tagArry[0];
    }

    String linkMenuStr(int j) {
        int p;

        p = toPage[j].indexOf(':');
        if (p == -1)
            return toPage[j];
        else
            return toPage[j].substring(p + 1);
    }

    String linkName(int j) {
        int p;

        if (linkType != 2)
            return toPage[j];

        p = toPage[j].indexOf(':');
        if (p == -1)
            return toPage[j];
        else
            return toPage[j].substring(0, p);
    }
}
