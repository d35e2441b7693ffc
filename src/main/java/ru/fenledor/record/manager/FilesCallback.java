/*
 * Receives download progress, download completion with a success flag, and removal of an item's
 * downloaded file.
 */
package ru.fenledor.record.manager;

import ru.fenledor.record.data.RadioItem;

public interface FilesCallback {
    void onFileProgress(String url, long downloaded, long total);
    void onFileDownloaded(String url, boolean success);
    void onFileRemoved(RadioItem item);
}
