/*
 * Component holding a list of page components with a current page index.
 */
package com.alnoro.xjet.comp.ui;

import java.util.List;

public interface PagerPane extends UIComponent {

	void setPage(int page);

	int getPage();

	int getPageCount();

	List<UIComponent> getPages();

	void setPages(List<UIComponent> pages);
}
