/*
 * Callback contract for receiving generated data one item at a time or as a list.
 */
package net.pelvevik.android.ips;

import java.util.List;

import net.pelvevik.android.core.modules.GeneratedData;

interface DataListener {

    void onData(GeneratedData data);

    void onDataBatch(List dataBatch);
}
