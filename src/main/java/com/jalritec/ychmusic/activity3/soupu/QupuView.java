/*
 * Contract QupuActivity implements so its presenter can set the pages and mode, title, download
 * icon and share button.
 */
package com.jalritec.ychmusic.activity3.soupu;

import com.jalritec.ychmusic.FragmentDialogView;

public interface QupuView extends FragmentDialogView {
    public void showPages(String[] urls, boolean isGrid);
    public void showTitle(String title);
    public void showDownloadState(int downloadState);
    public void setShareVisible(boolean visible);
}
