package com.inet.taskplanner.server.api.common;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reachability search over chained tasks. Given a set of "candidate"
 * task IDs and a function that resolves a task ID to its {@link TaskDefinition},
 * this answers whether one task can eventually reach another via chained
 * downstream connections.
 *
 * <p>Two edge types are followed:
 * <ul>
 *   <li>{@code result.nexttask} — explicit job-chain to a candidate task.</li>
 *   <li>{@code trigger.aftertask} — a candidate task whose trigger names the
 *       current task as its source.</li>
 * </ul>
 */
public final class TaskReachability {

  /**
   * Returns {@code true} if {@code target} can be reached from {@code start}
   * via {@code result.nexttask} or {@code trigger.aftertask} edges, traversing
   * only candidates from {@code candidates} along the way.
   *
   * @param target the task to look for
   * @param start the upstream task to search from
   * @param candidates the closed universe of tasks the search may traverse
   * @param lookup resolves a task ID to its definition (or null)
   * @return true if a chained edge path from {@code start} reaches {@code target}
   */
  public static boolean isReachable( @Nonnull GUID target, @Nonnull GUID start,
                                     @Nonnull Set<GUID> candidates,
                                     @Nonnull Function<GUID, TaskDefinition> lookup ) {
    // Breadth-first search. A task may be queued more than once; the visited set drops the repeats
    // when they are dequeued.
    Deque<GUID> queue = new ArrayDeque<>();
    Set<GUID> visited = new HashSet<>();
    queue.add( start );
    while (!queue.isEmpty()) {
      GUID current = queue.removeFirst();
      if (!visited.add( current )) {
        continue;
      }
      // The start itself counts as reached, so isReachable(x, x, ...) is true even when x is not a
      // candidate.
      if (target.equals( current )) {
        return true;
      }
      // A null definition only skips the nexttask edges; triggers of the other candidates are
      // still checked against current.
      TaskDefinition currentTask = lookup.apply( current );
      // Forward by explicit job-chain (result.nexttask), limited to the candidate set.
      if (currentTask != null) {
        for (ResultActionDefinition ra : currentTask.getResultActions()) {
          if ("result.nexttask".equals( ra.getExtensionName() )) {
            GUID next = parseGuid( ra.getProperty( "nexttaskid" ) );
            // Self-links and links leaving the candidate set are ignored, so a target outside
            // candidates is never found unless it equals start.
            if (next != null && !next.equals( current ) && candidates.contains( next ) && !visited.contains( next )) {
              queue.addLast( next );
            }
          }
        }
      }
      // Forward by reactive trigger: any candidate whose
      // trigger.aftertask names `current` as its source is unlocked to run.
      for (GUID other : candidates) {
        // Every dequeued task scans all candidates and resolves each through lookup, so cost grows
        // with the square of the candidate count.
        if (other.equals( current ) || visited.contains( other )) {
          continue;
        }
        TaskDefinition otherTask = lookup.apply( other );
        if (otherTask == null) {
          continue;
        }
        for (TriggerDefinition td : otherTask.getTriggers()) {
          if ("trigger.aftertask".equals( td.getExtensionName() )
              && current.equals( parseGuid( td.getProperty( "sourcetaskid" ) ) )) {
            queue.addLast( other );
            // One matching trigger is enough to queue this candidate.
            break;
          }
        }
      }
    }
    return false;
  }

  /**
   * Blank or malformed IDs yield null, so a broken property only drops that edge instead of
   * failing the search.
   */
  private static @Nullable GUID parseGuid( @Nullable String value ) {
    if (value == null || value.isBlank()) {
      return null;
    }
    try {
      return GUID.valueOf( value );
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}
