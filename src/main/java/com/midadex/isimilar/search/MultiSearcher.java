/*
 * Runs one query against several ImageSearcher instances in parallel and combines their results.
 * Each searcher's findSimilars becomes a task on a static cached pool shared by all instances, and
 * invokeAll waits for every task before results are read in task order. A failing task contributes
 * an empty result, and an interrupt while waiting returns an empty result overall. Only the
 * no-argument constructor allows adding and removing searchers later.
 */
package com.midadex.isimilar.search;

import com.midadex.isimilar.SimilarException;
import com.midadex.isimilar.SimilarRuntime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class MultiSearcher implements ImageSearcher {

  /**
   * Daemon threads keep idle pool threads from holding the JVM open.
   */
  private static final ExecutorService SHARED_THREAD_POOL = Executors.newCachedThreadPool(new ThreadFactory() {
    private AtomicInteger maxThreadId = new AtomicInteger();

    @Override
    public Thread newThread(Runnable r) {
      Thread t = new Thread(r);
      t.setDaemon(true);
      t.setName("Multi Search Thread " + maxThreadId.incrementAndGet());
      return t;
    }
  });

  protected Collection<ImageSearcher> searchers;
  private boolean addSupport;

  public MultiSearcher() {
    addSupport = true;
    // The set orders by identity hash, so adding the same instance twice stores it once whatever
    // equals says.
    searchers = new ConcurrentSkipListSet<ImageSearcher>(new Comparator<ImageSearcher>() {
      @Override
      public int compare(ImageSearcher o1, ImageSearcher o2) {
        return System.identityHashCode(o1) - System.identityHashCode(o2);
      }
    });
  }

  public MultiSearcher(ImageSearcher[] searchers) {
    // Arrays.asList yields a fixed-size view of the caller's array, so the flag below turns add
    // and remove into clear errors.
    this.searchers = Arrays.asList(searchers);
    addSupport = false;
  }

  @Override
  public void close() throws IOException {
    for (ImageSearcher searcher : searchers) {
      searcher.close();
    }
  }

  @Override
  public TopSimilars findSimilars(final Query query, final int count) throws SimilarException, IOException {
    // With no searchers, the shared empty result is returned without using the pool.
    if (searchers.size() == 0) {
      return TopSimilars.EMPTY_TOP_IMAGES;
    }
    ArrayList<Callable<TopSimilars>> tasks = new ArrayList<Callable<TopSimilars>>(searchers.size());
    for (final ImageSearcher searcher : searchers) {
      tasks.add(new Callable<TopSimilars>() {
        @Override
        public TopSimilars call() throws Exception {
          long t1 = System.currentTimeMillis();
          TopSimilars topImages = searcher.findSimilars(query, count);
          if (SimilarRuntime.getRuntime().isVerbose()) {
            System.out.println(searcher + " cost " + (System.currentTimeMillis() - t1));
          }
          return topImages;
        }
      });
    }
    List<Future<TopSimilars>> results = null;
    try {
      results = SHARED_THREAD_POOL.invokeAll(tasks);
    } catch (InterruptedException e) {
      return TopSimilars.EMPTY_TOP_IMAGES;
    }

    TopSimilars[] tops = new TopSimilars[results.size()];
    int i = 0;
    for (Future<TopSimilars> result : results) {
      try {
        tops[i++] = result.get();
      } catch (Exception e) {
        System.out.println(e);
        // The assignment above already incremented i, so i - 1 is the slot of the failed task.
        tops[i - 1] = TopSimilars.EMPTY_TOP_IMAGES;
      }
    }
    // A lone result is returned as is; with two or more, all lists go to TopSimilars.merge with
    // the requested count.
    return (tops.length == 1) ? tops[0] : TopSimilars.merge(tops, count);
  }

  public void addSearcher(ImageSearcher searcher) {
    if (!addSupport) {
      throw new UnsupportedOperationException("Add a searcher is not supported");
    }
    searchers.add(searcher);
  }

  public void removeSearcher(ImageSearcher searcher) {
    if (!addSupport) {
       throw new UnsupportedOperationException("Remove a searcher is not supported");
    }
    searchers.remove(searcher);
  }

  public int searcherCount() {
    return searchers.size();
  }

}
