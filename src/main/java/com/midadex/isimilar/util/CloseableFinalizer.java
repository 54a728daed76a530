/*
 * Keeps a set of Closeable objects and closes each of them from a JVM shutdown hook. The hook is
 * registered when the set goes from empty to non-empty and removed when the set empties again.
 * Every change to the set and the closing pass lock the same set.
 */
package com.midadex.isimilar.util;

import java.io.Closeable;
import java.util.HashSet;
import java.util.Set;

public class CloseableFinalizer{
  private class FinalizeThread extends Thread{
    public void run(){
      synchronized (toClose) {
        for(Closeable obj : toClose){
          try {
            obj.close();
          } catch (Exception e) {
          }
        }
      }
    }
  }
  private Set<Closeable> toClose = new HashSet<Closeable>();
  private final Thread finalizeThread = new FinalizeThread();
  
  public void add(Closeable obj){
    // Once the hook thread is alive the JVM is shutting down, and adding or removing hooks then
    // throws IllegalStateException, so the call returns without doing anything.
    if (finalizeThread.isAlive()){
      return;
    }
    synchronized (toClose) {
      if (toClose.size() == 0){
        Runtime.getRuntime().addShutdownHook(finalizeThread);;
      }
      toClose.add(obj);
    }
  }
  
  public void remove(Closeable obj){
    if (finalizeThread.isAlive()){
      return;
    }
    synchronized (toClose) {
      toClose.remove(obj);
      if (toClose.size() == 0){
        Runtime.getRuntime().removeShutdownHook(finalizeThread);;
      }
    }
  }
  
  public void clear(){
    synchronized (toClose) {
      toClose.clear();
      // removeShutdownHook returns false when the hook was never registered, so clearing an empty
      // finalizer is harmless.
      Runtime.getRuntime().removeShutdownHook(finalizeThread);
    }
  }
}
