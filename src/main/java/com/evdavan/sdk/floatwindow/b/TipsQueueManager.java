/*
 * Keeps a main-thread-only singleton queue of tips that update() fills and poll() drains. update()
 * stores the intervals and cache time it receives, drops tips whose type-and-time key is already
 * recorded, and keeps at most one pending tip per type by replacing the older one. poll() hands
 * out the tip with the lowest priority value that is not yet shown and records its key. A recorded
 * key blocks the same tip until 20 newer keys push it out.
 */
package com.evdavan.sdk.floatwindow.b;

import android.content.Context;
import android.os.Looper;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.MessageType;
import com.evdavan.sdk.bean.MessageTypeCollect;
import com.evdavan.sdk.bean.SystemMessage;
import com.evdavan.sdk.manager.AppPreferences;
import com.evdavan.sdk.util.Logger;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TipsQueueManager {

    /**
     * Both intervals stay at 60000 ms until update() receives a collection.
     */
    private static final int defaultShowInterval = (int) TimeUnit.MINUTES.toMillis(1);
    private static final int defaultHideInterval = (int) TimeUnit.MINUTES.toMillis(1);

    private static TipsQueueManager instance;
    private LinkedList<MessageType> pending;
    private Map<Integer, MessageType> typeById;
    private int showIntervalMs;
    private int hideIntervalMs;
    /**
     * Each key joins type and time as text, e.g. type 3 and time 12 give "312"; the list keeps the
     * oldest key first.
     */
    private LinkedList<String> recentKeys;
    private long cacheTime;

    public TipsQueueManager() {
        recentKeys = new LinkedList<String>();
        typeById = new HashMap<Integer, MessageType>();
        pending = new LinkedList<MessageType>();
        showIntervalMs = defaultShowInterval;
        hideIntervalMs = defaultHideInterval;
    }

    public static TipsQueueManager getInstance() {
        checkMainThread();
        if (instance == null) {
            instance = new TipsQueueManager();
        }
        return instance;
    }

    public void update(Context context, MessageTypeCollect typeCollect) {
        checkMainThread();
        log("");
        if (typeCollect != null) {
            // Incoming intervals are in seconds, so 30 becomes 30000 ms.
            showIntervalMs = (int) TimeUnit.SECONDS.toMillis(typeCollect.getShowInterval());
            hideIntervalMs = (int) TimeUnit.SECONDS.toMillis(typeCollect.getUpdateInterval());
            
            cacheTime = typeCollect.getTime();
            
            // The time is persisted so that getCacheTime can fall back to it when the in-memory
            // value is not positive.
            AppPreferences.getInstance().getMessagePreferences().saveMessageTime(context, cacheTime);

            List<MessageType> types = typeCollect.getMessageTypes();
            if (types != null && !types.isEmpty()) {
                for (MessageType type : types) {
                    if (type.getType() != 11 && type.getType() != 6) {
                        CorePlatform.getInstance().setCacheEnabled(context, true);
                    }
                    String key = type.getType() + "" + type.getTime();
                    // A tip whose key is already recorded, whether poll handed it out or
                    // recordSystemMessages marked it, is dropped.
                    if (!recentKeys.contains(key)) {
                        // replace a pending entry of the same type
                        if (typeById.containsKey(type.getType())) {
                            // Removing only the first match is enough because pending never holds
                            // two tips of one type.
                            Iterator<MessageType> iterator = pending.iterator();
                            while (iterator.hasNext()) {
                                MessageType queued = iterator.next();
                                if (queued.getType() == type.getType()) {
                                    iterator.remove();
                                    break;
                                }
                            }

                        }
                        typeById.put(type.getType(), type);
                        pending.add(type);
                    }
                }
            }
        }
        log("");

    }

    public MessageType poll() {
        checkMainThread();
        log("");
        if (!isEmpty()) {
            // Sorting is ascending, so priorities 5, 1, 3 give the 1 first; the sort is stable, so
            // equal priorities keep their arrival order.
            Collections.sort(pending, new Comparator() {
                @Override
                public int compare(Object obj1, Object obj2) {
                    return compareTypes((MessageType) obj1, (MessageType) obj2);
                }

                public int compareTypes(MessageType type1, MessageType type2) {
                    return type1.getPriority() - type2.getPriority();
                }
            });
            MessageType type = pending.pollFirst();
            typeById.remove(type.getType());

            String key = type.getType() + "" + type.getTime();
            // Stale or already shown tips are discarded for good; the recursion runs until a fresh
            // tip is found or the queue is empty and null comes back.
            if (recentKeys.contains(key) || type.isShown()) {
                return poll();
            }
            recordKey(type.getType(), type.getTime());
            log("");
            return type;

        }
        return null;
    }

    public boolean isEmpty() {
        checkMainThread();
        return pending.isEmpty();
    }

    public long getCacheTime(Context context) {
        // A value of 0 or less means no time is held in memory, so the persisted one is read.
        return cacheTime > 0 ? cacheTime : AppPreferences.getInstance().getMessagePreferences().getMessageTime(context);
    }

    private void recordKey(int type, int time) {
        // When 20 keys are held the oldest goes first, so the list never grows past 20.
        if (recentKeys.size() >= 20) {
            recentKeys.pollFirst();
        }
        recentKeys.add(type + "" + time);
    }

    public void recordSystemMessages(List<SystemMessage> msgs) {
        checkMainThread();
        for (SystemMessage msg : msgs) {
            // This keeps tips with the same type and time from being queued or polled; the long
            // time is cast to int to match the key format, and msgs must not be null.
            recordKey(msg.getType(), (int) msg.getTime());
        }
    }

    private static void checkMainThread() {
        // getInstance, update, poll, isEmpty and recordSystemMessages call this, so they throw off
        // the main thread and share state without locking.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("only can be invoked in Main Thread!");
        }
    }

    public int getShowInterval() {
        return showIntervalMs;
    }

    public int getHideInterval() {
        return hideIntervalMs;
    }
    
    private void log(String s){
        Logger.debug("TipsQueueManager", s+""+pending.toString());
    }
}
