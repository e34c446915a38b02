/*
 * Tests of the platform stand-in's memory observer, which the Task Planner's low-memory trigger rests on.
 */
package com.inet.cache.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.inet.cache.CacheManager;
import com.inet.cache.MemoryListener;

public class MemoryObserverTest {

    @Test
    public void lowWhileAboveThresholdGoodOnceBelow() {
        List<String> events = new ArrayList<>();
        CacheManager.addMemoryListener(new MemoryListener() {
            @Override
            public void onLowMemory(long exceeding) {
                events.add(exceeding > 0 ? "low" : "low without excess");
            }

            @Override
            public void onGoodMemory() {
                events.add("good");
            }
        });
        MemoryObserver.LOW_MEMEORY_THRESHOLD = 1e-9;
        MemoryObserver.check();
        MemoryObserver.check();
        MemoryObserver.LOW_MEMEORY_THRESHOLD = 1.5;
        MemoryObserver.check();
        MemoryObserver.check();
        assertEquals(List.of("low", "low", "good"), events);
        assertTrue(MemoryObserver.LOW_MEMEORY_THRESHOLD > 1);
    }
}
