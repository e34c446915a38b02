package com.inet.taskplanner.server.internal;

import com.inet.id.GUID;
import com.inet.thread.SessionLocal;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Registry for guids of the current session. A registered guid is not allowed again.
 */
public class SessionGuidRegistry {

  private static SessionLocal<SessionGuidRegistry> currentRegistry = new SessionLocal<>();

  /**
   * A list, so duplicates may be stored and lookups are linear.
   */
  private List<GUID> guids = new ArrayList<>();

  /**
   * Check if the guid already exists in the regarding session.
   *
   * @param guid to check
   * @return true if there is no current registry or it does not contain the guid
   */
  public static boolean isAllowed(@Nullable GUID guid) {
    SessionGuidRegistry sessionGuidRegistry = currentRegistry.get();
    // Without a registry every guid is allowed. Since register ignores null, isAllowed(null) is
    // always true.
    return sessionGuidRegistry == null || !sessionGuidRegistry.guids.contains(guid);
  }

  /**
   * Register a guid in the actual session. If registry was not set before a new empty registry is created.
   *
   * @param guid to register
   */
  public static void register(@Nullable GUID guid) {
    if (guid == null) {
      return;
    }

    SessionGuidRegistry sessionGuidRegistry = currentRegistry.get();
    if (sessionGuidRegistry == null) {
      sessionGuidRegistry = new SessionGuidRegistry();
      // The registry is created on first registration and stored for the session.
      currentRegistry.set(sessionGuidRegistry);
    }
    sessionGuidRegistry.guids.add(guid);
  }

  /**
   * Returns the current registry.
   * 
   * @return the registry
   */
  @Nullable
  public static SessionGuidRegistry getCurrent() {
    return currentRegistry.get();
  }
  
  /**
   * Sets the current registry.
   * 
   * @param registry the registry to set as the current registry
   */
  public static void setCurrent(@Nonnull SessionGuidRegistry registry) {
    // Replaces the session's registry; later register calls add to the given instance.
    currentRegistry.set(registry);
  }
}
