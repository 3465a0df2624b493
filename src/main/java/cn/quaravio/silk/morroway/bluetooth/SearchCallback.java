/*
 * Listener for scan start, each found device, and the device list at scan stop.
 */
package cn.quaravio.silk.morroway.bluetooth;

import java.util.List;

public interface SearchCallback {


    void onFindDev(SearchResult device);

    void onStartSearch();

    void onStopSearch(List<SearchResult> devices);
}
