/*
 * Receives download progress in percent, then one success or failure report.
 */
package com.valtavik.gamemania.interfaces;

public interface IDownloadEntity {
    void progress(int progress);

    void success();

    void failure(String msg);
}
