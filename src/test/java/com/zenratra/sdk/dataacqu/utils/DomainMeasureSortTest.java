/*
 * Robolectric tests of DomainMeasureSort.startSort, which reports a list of URLs to a listener.
 * The test expects hosts answering 200 to come first, hosts whose request fails to be dropped, and
 * null for an empty list or when there is no network.
 */
package com.zenratra.sdk.dataacqu.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class DomainMeasureSortTest {
    /**
     * Compared by reference, so the test can tell a null result from no result yet.
     */
    private static final List<String> UNSET = Collections.singletonList("unset");
    private final Context context = RuntimeEnvironment.getApplication();
    private final AtomicReference<List<String>> sorted = new AtomicReference<>(UNSET);

    @Test
    public void hostAnswering200ComesFirst() throws Exception {
        StubServers.start(0);
        DomainMeasureSort.getSortUtil().startSort(context,
                Arrays.asList("http://localhost/missing", "http://localhost/getTime"), sorted::set);
        StubServers.await(() -> sorted.get() != UNSET);

        // Both hosts are expected to be kept, with the getTime host ahead of the missing path.
        assertEquals(Arrays.asList("http://localhost/getTime", "http://localhost/missing"), sorted.get());
    }

    @Test
    public void hostWhoseRequestThrowsStillEndsTheSort() throws Exception {
        StubServers.start(0);
        // Port 99999 is above 65535, so the first request cannot be made.
        DomainMeasureSort.getSortUtil().startSort(context,
                Arrays.asList("http://localhost:99999/getTime", "http://localhost/getTime"), sorted::set);
        StubServers.await(() -> sorted.get() != UNSET);

        assertEquals(Collections.singletonList("http://localhost/getTime"), sorted.get());
    }

    @Test
    public void emptyListOrNoNetworkGivesNull() {
        DomainMeasureSort.getSortUtil().startSort(context, Collections.emptyList(), sorted::set);
        // Null is expected at once, with no wait; getAndSet restores the sentinel for the next
        // check.
        assertNull(sorted.getAndSet(UNSET));

        // With no active network the device reports no connection, and the list is expected to
        // come back null right away.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        DomainMeasureSort.getSortUtil().startSort(context, Collections.singletonList("http://localhost/getTime"), sorted::set);
        assertNull(sorted.get());
    }
}
