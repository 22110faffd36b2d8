/*
 * Orders a list of hosts by how they answer an HTTP HEAD request. Each host gets its own pool
 * thread, and a host whose request fails or returns anything other than 200 waits 3 seconds before
 * joining the queue, which pushes it behind the hosts that answered. A separate thread waits on
 * the latch and then passes the queue, in finish order, to the callback on that background thread.
 * The callback gets null instead when there is no network or no hosts. domainMeasureSortStatus is
 * -1 while a run is in progress and 0 once the list has been delivered.
 */
package com.zenratra.sdk.dataacqu.utils;

import android.content.Context;

import com.zenratra.sdk.dataacqu.LogUtils;
import com.zenratra.utils.http.HttpClient;
import com.zenratra.utils.http.Request;
import com.zenratra.utils.http.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DomainMeasureSort {
    private final static String TAG = "DomainMeasureSort";
    private static DomainMeasureSort domainMeasureSort;
    public static volatile int domainMeasureSortStatus; //域名排序的状态，（-1：正在测试，0：测试结束）
    private List<String> oldList;
    private ExecutorService service;
    /**
     * Counted down once per host in the worker's finally block, so it reaches zero even when a
     * request fails.
     */
    private CountDownLatch latch;
    /**
     * Its capacity equals the host count, so put never blocks, since each worker adds at most one
     * host.
     */
    private ArrayBlockingQueue<String> blockingQueue;
    private CallHostsDomain callHosts;


    private DomainMeasureSort() {
        oldList = new ArrayList<>();
    }

    /**
     * Each call returns a new instance, so the per-run fields are not shared between callers; the
     * static field is filled only once and is never returned.
     */
    public static DomainMeasureSort getSortUtil() {
        if (domainMeasureSort == null) {
            domainMeasureSort = new DomainMeasureSort();
        }
        return new DomainMeasureSort();
    }

    public void startSort(Context context, List<String> hostDomain, CallHostsDomain callHosts) {
        boolean networkAvailable = NetworkUtils.isNetworkAvailable(context);
        if (!networkAvailable) {
            // Null tells the caller that no ranking was made.
            callHosts.callHostList(null);
            return;
        }
        if (hostDomain == null || hostDomain.size() == 0) {
            callHosts.callHostList(null);
            return;
        }
        this.callHosts = callHosts;
        this.oldList = hostDomain;

        domainMeasureSortStatus = -1;
        //设置线程池，线程池的线程数量是传进来的域名数量
        service = Executors.newFixedThreadPool(hostDomain.size());
        latch = new CountDownLatch(hostDomain.size());
        blockingQueue = new ArrayBlockingQueue<String>(hostDomain.size());

        for (int i = 0; i < hostDomain.size(); i++) {
            service.execute(new WorkRunnable(hostDomain.get(i)));
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits until every worker has finished, so the list passed on holds each host
                    // that was queued, in finish order.
                    latch.await();
                    // Every worker has already counted down by this point, so this only releases
                    // the pool threads.
                    service.shutdownNow();
                    // Hosts A, B and C: A answers 200 in 80 ms, B fails in 50 ms and then sleeps
                    // 3000 ms, and C answers 200 in 120 ms. The list is [A, C, B].
                    callHosts.callHostList(copyIterator(blockingQueue.iterator()));
                    domainMeasureSortStatus = 0;
                    LogUtils.d(TAG + " => Domain Measure Sort success");
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e(TAG + " main Thread Exception: " + e.getMessage());
                }
            }
        }).start();
    }

    private <T> List<T> copyIterator(Iterator<T> iter) {
        List<T> copy = new ArrayList<>();
        while (iter.hasNext())
            copy.add(iter.next());
        return copy;
    }

    class WorkRunnable implements Runnable {
        private String host;

        public WorkRunnable(String host) {
            this.host = host;
        }

        @Override
        public void run() {
            try {
                long startTime = System.currentTimeMillis();
                Response response = httpHead(host);
                long endTime = System.currentTimeMillis();
                LogUtils.d(TAG + " =>" + host + " use time" + (endTime - startTime));
                // A null response means the HEAD request threw an IOException in httpHead.
                if (response == null || response.responseCode != 200) {
                    Thread.sleep(3000);
                }
                blockingQueue.put(host);
            } catch (InterruptedException e) {
                e.printStackTrace();
                LogUtils.e(TAG + " WorkRunnable Exception: " + e.getMessage());
            } finally {
                latch.countDown();
            }
        }
    }

    /**
     * Returns null when the request throws an IOException.
     */
    private Response httpHead(String url) {
        Response response = null;
        try {
            response = HttpClient.head(new Request(url));
        } catch (IOException e) {
            LogUtils.e(TAG + " httpHead Exception: " + e.getMessage());
        }
        return response;
    }

    public interface CallHostsDomain {
        void callHostList(List<String> hosts);
    }

}
