/*
 * Keeps every task in memory in three maps: by task ID, by owner, and with its live trigger
 * objects. It stores each owner's tasks as JSON binary data on the user account, or through
 * PersistedTaskStore for the privileged account. A lazy full load (ensureLoaded, loadAll) fills
 * the maps under the write lock. Every other operation takes the read lock plus a per-owner
 * semaphore, changes the maps, writes the owner's tasks back and fires task events on a shared
 * dispatcher. Trigger firings pass through runTrigger and execute, which record each run in the
 * execution history and in runningExecutions until finishExecution. User account events stop,
 * restart or drop the triggers of that user's tasks.
 */
package com.inet.taskplanner.server.internal;

import com.inet.config.ConfigurationManager;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.EncodedWriter;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.persistence.MaintenanceMode;
import com.inet.persistence.MaintenanceModeListener;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.common.AbstractFactory;
import com.inet.taskplanner.server.api.event.TaskEvent;
import com.inet.taskplanner.server.api.event.TaskEventListener;
import com.inet.taskplanner.server.api.history.ExecutionHistory;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.internalapi.TaskShortDescription;
import com.inet.thread.EventDispatcher;
import com.inet.thread.SessionLocal;
import com.inet.thread.ThreadUtils;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages all tasks.
 */
public class TaskManagerImpl implements MaintenanceModeListener, UserEventListener
{

    /**
     * Key of the binary data that holds all tasks of a user.
     */
    public static final BinaryDataKey USER_TASKS_KEY = new BinaryDataKey("taskplannerusertasks", false);

    /**
     * Created lazily by getInstance and set back to null by reset, so the next getInstance builds
     * and registers a fresh manager.
     */
    private static TaskManagerImpl instance;

    /**
     * Receivers of task events; the copy-on-write set lets the dispatcher thread iterate while
     * listeners are added or removed, and keeps one entry for an equal listener registered twice.
     */
    private CopyOnWriteArraySet<TaskEventListener> eventListeners = new CopyOnWriteArraySet<>();

    /**
     * Every registered task by ID; the mutating methods add and remove a task here together with
     * its entries in triggersByTask and tasksByOwner.
     */
    private ConcurrentMap<GUID, InternalTask> tasksById = new ConcurrentHashMap<>();

    /**
     * Live Trigger objects per task ID, keyed by the definition they were built from;
     * createTriggers leaves out definitions whose factory failed, so a map can hold fewer entries
     * than the model's trigger list.
     */
    private ConcurrentMap<GUID, Map<TriggerDefinition, Trigger>> triggersByTask = new ConcurrentHashMap<>();

    /**
     * Tasks per owner ID; this list is exactly what persistUserTasks writes for the owner. Lists
     * emptied by removeTask or changeOwner are removed, so persistUserTasks then deletes or clears
     * the owner's stored data.
     */
    private ConcurrentMap<GUID, CopyOnWriteArrayList<InternalTask>> tasksByOwner = new ConcurrentHashMap<>();

    /**
     * Executions started by startExecution and not yet handed to finishExecution, per task ID; an
     * emptied list is removed, and cancelTaskExecution and isExecutionRunning read from here.
     */
    private ConcurrentMap<GUID, List<TaskExecution>> runningExecutions = new ConcurrentHashMap<>();

    /**
     * Holds each task's execution history apart from the task data; it is saved on every start and
     * every finish of a run.
     */
    private final ExecutionHistoryStore executionHistory = new ExecutionHistoryStore();

    /**
     * Static, so it outlives reset and every manager instance dispatches its events through this
     * one dispatcher.
     */
    private static final EventDispatcher<?> eventDispatcher = new EventDispatcher<>();

    /**
     * Becomes true once a load has begun; ensureLoaded tests it under maintenanceLock so only the
     * first caller starts loadAll.
     */
    private boolean loaded;

    /**
     * False until activateAll; until then activateTriggers returns without starting anything, and
     * activateAll later starts the triggers of all activated tasks.
     */
    private boolean triggersEnabled;

    /**
     * False only during the first loadAll; registerLoadedTasks then marks unfinished executions as
     * ended, which would be wrong on later reloads where runs may really be in progress.
     */
    private boolean initialLoadDone;

    /** guards the loaded flag while the tasks are loaded */
    @SuppressWarnings("squid:S2445")
    private final Object maintenanceLock = new Object();

    /**
     * Evaluated once when the class loads; only when true does isVisibleToCurrentUser hide tasks
     * owned by the master account.
     */
    private final static boolean hostingLoaded = ServerPluginManager.getInstance().isPluginLoaded("hosting");

    /**
     * The write lock covers full loads and reset, which clear and rebuild all maps; the read lock
     * covers single-task and single-owner operations, which run concurrently and serialize per
     * owner through the user semaphore.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Reached only through getInstance; it subscribes to persistence changes, maintenance mode and
     * user account events before any task is loaded.
     */
    TaskManagerImpl()
    {
        Persistence.getInstance().registerListener(new TaskNodeSynchronizer());
        MaintenanceMode.addListener(this);
        UserManager.getInstance().registerListener(this);
    }

    /**
     * The singleton instance of the task manager.
     *
     * @return the instance if the initialization phase is finished, else a IllegalStateException is thrown
     */
    public static synchronized TaskManagerImpl getInstance()
    {
        // A new instance is created only while the plugin manager is in the INIT state; an
        // existing one is returned in any state. A first call in another state throws and leaves
        // instance null, so a later call during INIT still succeeds.
        if (instance == null)
        {
            ServerPluginManager.ServerPluginManagerState state = ServerPluginManager.getInstance().getState();
            if (state != ServerPluginManager.ServerPluginManagerState.INIT)
            {
                throw new IllegalStateException(
                                                String.format(
                                                              "TaskPlanner can only be used when Server is initialized. Please wait for server initialization. Current State is %s",
                                                              state));
            }
            instance = new TaskManagerImpl();
        }
        return instance;
    }

    /**
     * Deactivates all triggers, clears all tasks and listeners and drops the singleton instance.
     */
    public void reset()
    {
        try
        {
            // The write lock waits until no read-lock holder is left, so no operation sees the
            // maps half cleared; triggers are stopped before the maps that reference them are
            // emptied.
            lock.writeLock().lock();
            deactivateAllTriggers();
            tasksById.clear();
            triggersByTask.clear();
            eventListeners.clear();
        }
        finally
        {
            lock.writeLock().unlock();
        }
        // Set after the lock is released; the next getInstance constructs and registers a new
        // manager.
        instance = null;
    }

    /**
     * Unlike ensureLoaded this reloads on every call, replacing all in-memory tasks with the
     * persisted state; the caller holds no lock, and loadAll takes the write lock itself.
     */
    public void reloadAll()
    {
        loadAll();
    }

    /**
     * Loads the task definitions once, if this has not been done yet.
     */
    public void ensureLoaded()
    {
        boolean run = false;
        try
        {
            synchronized (maintenanceLock)
            {
                if (loaded)
                    return;
                run = true;
                // The write lock is taken inside maintenanceLock before loaded turns true, so a
                // concurrent caller that then sees loaded returns at once and blocks on its read
                // lock until loading ends, never reading half-filled maps.
                lock.writeLock().lock();
                loaded = true;
            }

            // loadAll takes the write lock a second time; the reentrant lock counts both holds,
            // and loadAll's finally releases only its own.
            if (run)
                loadAll();
        }
        finally
        {
            // Only the loading thread has run set; a caller that returned early never locked and
            // must not unlock.
            if (run)
            {
                lock.writeLock().unlock();
            }
        }
    }

    private void loadAll()
    {
        // Scans every frame of the current thread; the exception is thrown before the try below,
        // so it reaches the caller without any map being cleared.
        for (StackTraceElement ste : Thread.currentThread().getStackTrace())
        {
            if (ste.getMethodName().equals("hasPendingTasks"))
            {
                throw new IllegalStateException("Cannot use Taskplanner's task-related API in a SetupSteps's hasPendingTasks method, "
                        + "because Tasks depend on users, which depend on database in HD, which depends "
                        + "on another SetupStep, which is not configured yet in a new installation. "
                        + "If some migration is required, use the version number to check.");
            }
        }

        try {
            synchronized (maintenanceLock) {
                loaded = true; // must be set immediately to break the recursion through ensureLoaded
            }
            // The write lock is taken after maintenanceLock is released, as a caller that holds the
            // read lock may wait for maintenanceLock in ensureLoaded. A reloadAll caller that holds
            // nothing gets its only hold here.
            lock.writeLock().lock();
            TaskPlannerServerPlugin.LOGGER.info("Load Taskplanner Tasks");
            // Triggers are stopped before triggersByTask is cleared; afterwards nothing would
            // reach the old Trigger objects to stop them.
            deactivateAllTriggers();
            tasksById.clear();
            tasksByOwner.clear();
            triggersByTask.clear();
            // Only accounts with binary data under USER_TASKS_KEY are visited; system tasks come
            // afterwards from their own store.
            Iterator<GUID> iteratorOverUserAccountIDs = UserManager.getInstance().getIteratorOverUserAccountIDs(USER_TASKS_KEY);
            while (iteratorOverUserAccountIDs.hasNext())
                loadUserTasks(iteratorOverUserAccountIDs.next());

            loadSystemTasks();

        } catch (IllegalStateException ex) {

            // An IllegalStateException ends the load with whatever was registered so far; it is
            // logged, not rethrown, and the finally still releases the lock.
            TaskPlannerServerPlugin.LOGGER.error(ex);

        } finally {

            // Set even after a failed load, so the crash recovery in registerLoadedTasks runs only
            // during the first load.
            initialLoadDone = true;
            lock.writeLock().unlock();
        }
    }

    /**
     * Load tasks of a specific user and register them in the manager.
     */
    @SuppressWarnings("unchecked")
    private void loadUserTasks(GUID userAccountID)
    {
        // Reads the account's binary data as a JSON list of InternalTask. A missing stream means
        // the user has no stored tasks and registers nothing; a read or parse error drops only
        // this user's tasks, is logged, and the other accounts still load.
        List<InternalTask> tasks = null;
        try (InputStream inputStream = UserManager.getInstance().getBinaryData(userAccountID, USER_TASKS_KEY))
        {
            if (inputStream == null)
            {
                //might happen for users with no tasks
                return;
            }
            EncodedReader reader = new EncodedReader(inputStream);
            // The parameterized type makes the parser build InternalTask elements rather than
            // generic maps; null elements are skipped in registerLoadedTasks.
            tasks = (List<InternalTask>)new Json().fromJson(reader,
                                        new JsonParameterizedType(List.class, new Type[] { InternalTask.class }),
                                        Json.NULL_MAP, null);
        }
        catch (JsonException | IOException ex)
        {
            TaskPlannerServerPlugin.LOGGER.error(new IllegalStateException(
                                                                           String.format(
                                                                                         "Tasks of user %s will not be initialized because persisted data could not be deserialized.",
                                                                                         userAccountID),
                                                                           ex));
            return;
        }
        // Called outside the try, so the stream is already closed when the tasks are registered.
        registerLoadedTasks(userAccountID, tasks, false);
    }

    /**
     * Convert tasks to internal task models and register them
     */
    @SuppressWarnings("squid:S2583")
    private void registerLoadedTasks(GUID registerAccountID, List<InternalTask> tasks, boolean systemTasks)
    {
        // Null and empty lists stop here; the second emptiness check catches lists of null entries
        // only. For example, [null, null] passes this test, yields no tasks and returns at the
        // later check.
        if(tasks == null || tasks.isEmpty() )
            return;

        List<InternalTask> internalTasks = new ArrayList<>(tasks.size());
        boolean executionHistoryMigrated = false;

        for (InternalTask persistedInternalTask : tasks)
        {
            if (persistedInternalTask == null)
            {
                //might happen with future/old tasks
                continue;
            }
            InternalTask task = persistedInternalTask;
            internalTasks.add(task);

            // A history embedded in the stored task is moved into executionHistory; the migrated
            // flag makes the method write the task data back at the end.
            ExecutionHistoryImpl oldEmbeddedHistory = persistedInternalTask.consumeEmbeddedExecutionHistory();
            if (oldEmbeddedHistory != null) {
                executionHistory.saveHistory(task.getTaskID(), oldEmbeddedHistory);
                executionHistoryMigrated = true;
            }
        }

        if (internalTasks.isEmpty())
            return;

        // One list collects all tasks of this owner and replaces any list stored before. Putting
        // it into tasksByOwner for each task stores the same list every time.
        CopyOnWriteArrayList<InternalTask> tasksOfUser = new CopyOnWriteArrayList<>();
        for (InternalTask task : internalTasks)
        {
            // During the first load no execution can be running yet, so any entry with finish time
            // 0 is left over from before a restart and becomes -1, with a single save per task.
            // For example, finish times 5000, 0 and 0 become 5000, -1 and -1, and
            // hasTooManyRunning no longer counts them.
            ExecutionHistoryImpl executionHistoryImpl = executionHistory.getHistory(task.getTaskID());
            List<ExecutionInformationImpl> lastExecutions = executionHistoryImpl.getLastExecutions();

            // if server crashed while a task was running, it would block new executions.
            if (!initialLoadDone && lastExecutions.size() > 0) {
                boolean changed = false;

                for (ExecutionInformationImpl lastExecution : lastExecutions) {
                    if ( lastExecution.getExecutionFinishTime() != 0) continue;

                    // Unchanged finish time tells running executions
                    // but as we are still in the loadup-phase, no tasks are running
                    // so we can conclude the server crashed during the process
                    lastExecution.setExecutionFinishTime(-1);

                    changed = true;
                }

                // finally persist
                if (changed) executionHistory.saveHistory(task.getTaskID(), executionHistoryImpl);
            }

            // The store a task was read from decides its owner, whatever owner the data names; a
            // task read from the system store, for example, ends up owned by
            // PRIVILEGED_ACCOUNT_ID.
            if (task.getOwnerId() == null || !task.getOwnerId().equals(registerAccountID))
                task.setOwnerId(registerAccountID);

            GUID taskID = task.getTaskID();
            // Triggers are built for every task but started only for activated ones.
            // activateTriggers may still skip them, for example before activateAll or for an
            // inactive owner.
            Map<TriggerDefinition, Trigger> taskTriggers = createTriggers(task.getModel().getTriggers(), taskID);
            tasksById.put(taskID, task);
            triggersByTask.put(taskID, taskTriggers);
            tasksOfUser.add(task);
            tasksByOwner.put(task.getOwnerId(), tasksOfUser);

            if (task.getModel().isActivated())
                activateTriggers(taskID, taskTriggers);

        }
        // Data is written back only after a migration, and to the same kind of store it came from,
        // chosen by the systemTasks flag.
        if (executionHistoryMigrated)
            persistTasks(registerAccountID, internalTasks, systemTasks);
    }

    private void loadSystemTasks()
    {
        // Any exception from the store is logged and leaves system tasks unloaded; an empty result
        // registers nothing; loaded system tasks are owned by the privileged account.
        List<InternalTask> systemTasks;
        try
        {
            systemTasks = new PersistedTaskStore().loadTasks();
        }
        catch (Exception e)
        {
            TaskPlannerServerPlugin.LOGGER.error(new IllegalStateException(
                                                                           "System tasks will not be initialized because persisted data could not be deserialized.",
                                                                           e));
            return;
        }
        if (systemTasks.isEmpty())
        {
            return;
        }
        registerLoadedTasks(UserManager.PRIVILEGED_ACCOUNT_ID, systemTasks, true);
    }

    /**
     * Used when loading has migrated histories. System tasks go to PersistedTaskStore unchanged,
     * while a null or empty user list deletes the account's binary data. A serialization error is
     * thrown as IllegalStateException and nothing is stored.
     */
    @SuppressWarnings({ "resource", "squid:S2093" })
    private void persistTasks(GUID userAccountID, List<InternalTask> tasks, boolean systemTasks)
    {
        if (systemTasks)
        {
            new PersistedTaskStore().saveTasks(tasks);
            return;
        }

        if (tasks == null || tasks.isEmpty())
        {
            UserManager.getInstance().deleteBinaryData(userAccountID, USER_TASKS_KEY);
        }
        else
        {
            FastByteArrayOutputStream out = new FastByteArrayOutputStream();
            Appendable appendable;
            // In debug mode the JSON is written as plain UTF-8, otherwise through EncodedWriter;
            // persistUserTasks makes the same choice.
            if (ServerPluginManager.DEBUG)
            {
                appendable = new UTF8StreamWriter(out);
            }
            else
            {
                appendable = new EncodedWriter(out);
            }
            try
            {
                new Json().toJson(tasks, appendable);
            }
            catch (JsonException | IOException ex)
            {
                throw new IllegalStateException(StringFunctions.getUserFriendlyErrorMessage(ex), ex);
            }

            // The whole JSON is built in memory first, so storeBinaryData gets its exact length.
            byte[] data = out.toByteArray();
            FastByteArrayInputStream in = new FastByteArrayInputStream(data);
            UserManager.getInstance().storeBinaryData(userAccountID, USER_TASKS_KEY, in, data.length);
        }
    }

    /**
     * Reloads with events, so listeners learn which of the user's tasks were added, changed or
     * removed.
     */
    void reloadUserTasks(GUID userID)
    {
        refreshUserTasks(userID, true);
    }

    /**
     * Replaces one owner's tasks in memory with the persisted state, under the read lock and that
     * owner's semaphore, so other owners stay usable meanwhile. Events compare old and new IDs:
     * with old {A, B} and new {B, C}, B is MODIFIED, C is ADDED and A is REMOVED.
     */
    void refreshUserTasks(GUID userID, boolean fireEvents)
    {
        try
        {
            lock.readLock().lock();

            try (ThreadUtils.Semaphore sem = getUserSemaphore(userID);)
            {
                synchronized (sem)
                {
                    Set<GUID> oldTasks = new HashSet<>();
                    // The old list is taken out so the loader installs a fresh one; each old
                    // task's triggers are stopped and its entries dropped, and oldTasks keeps the
                    // IDs for the events.
                    CopyOnWriteArrayList<InternalTask> tasks = tasksByOwner.remove(userID);
                    if (tasks != null)
                    {
                        for (InternalTask task : tasks)
                        {
                            GUID taskID = task.getTaskID();
                            oldTasks.add(taskID);

                            Map<TriggerDefinition, Trigger> taskTriggers = triggersByTask.remove(taskID);
                            if (taskTriggers != null)
                            {
                                for (Trigger trigger : taskTriggers.values())
                                    trigger.deactivate();
                            }
                            tasksById.remove(taskID);
                        }
                    }

                    // The privileged account's tasks come from the system task store, all others
                    // from the account's binary data.
                    if (UserManager.PRIVILEGED_ACCOUNT_ID.equals(userID))
                    {
                        loadSystemTasks();
                    }
                    else
                    {
                        loadUserTasks(userID);
                    }

                    if (fireEvents)
                    {
                        // event notification
                        CopyOnWriteArrayList<InternalTask> loadedTasks = tasksByOwner.get(userID);
                        // If nothing was loaded, for example because the stored data is gone, the
                        // list is null and every old ID is reported REMOVED below.
                        if (loadedTasks != null)
                        {
                            for (InternalTask task : loadedTasks)
                            {
                                GUID taskID = task.getTaskID();
                                // Set.remove returns whether the ID was there, so it picks the
                                // event type and leaves only vanished IDs in oldTasks.
                                TaskEvent.TaskEventType type = oldTasks.remove(taskID)
                                        ? TaskEvent.TaskEventType.MODIFIED
                                        : TaskEvent.TaskEventType.ADDED;
                                fireEvent(new TaskEvent(type, taskID));
                            }
                        }

                        for (GUID removedTask : oldTasks)
                        {
                            fireEvent(new TaskEvent(TaskEvent.TaskEventType.REMOVED, removedTask));
                        }
                    }
                }
            }
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * A null ID does nothing; otherwise the history store is asked to clear by this account ID.
     */
    void clearExecutionHistory(GUID userAccountId)
    {
        if (userAccountId != null) {
            executionHistory.clearHistory(userAccountId);
        }
    }

    /**
     * Writes the owner's current in-memory list to storage. Callers have already loaded, so
     * ensureLoaded returns at once even while they hold the read lock. On any failure the owner is
     * reloaded from storage without events, so memory matches what is really stored, and the error
     * is rethrown: RuntimeExceptions as they are, others wrapped. TaskNodeSynchronizer is told
     * only after a successful write.
     */
    private void persistUserTasks(GUID userID)
    {
        ensureLoaded();
        try
        {

            lock.readLock().lock();
            List<InternalTask> tasks = tasksByOwner.get(userID);
            // For the privileged account both a null and an empty list clear the system store.
            if (UserManager.PRIVILEGED_ACCOUNT_ID.equals(userID))
            {
                try (ThreadUtils.Semaphore sem = getUserSemaphore(userID))
                {
                    synchronized (sem)
                    {
                        PersistedTaskStore taskStore = new PersistedTaskStore();
                        if (tasks == null || tasks.isEmpty())
                        {
                            taskStore.clearTasks();
                        }
                        else
                        {
                            taskStore.saveTasks(tasks);
                        }
                    }
                }
            }
            else if (tasks == null)
            {
                // For other owners only a missing list deletes the data; removeTask and
                // changeOwner drop emptied lists, so removing the last task ends up here.
                UserManager.getInstance().deleteBinaryData(userID, USER_TASKS_KEY);
            }
            else
            {
                try (ThreadUtils.Semaphore sem = getUserSemaphore(userID))
                {
                    synchronized (sem)
                    {
                        FastByteArrayOutputStream out = new FastByteArrayOutputStream();
                        Appendable appendable;
                        if (ServerPluginManager.DEBUG)
                        {
                            appendable = new UTF8StreamWriter(out);
                        }
                        else
                        {
                            appendable = new EncodedWriter(out);
                        }
                        // A failure in toJson lands in the catch below, which reloads the owner
                        // and rethrows.
                        new Json().toJson(tasks, appendable);
                        byte[] data = out.toByteArray();
                        FastByteArrayInputStream in = new FastByteArrayInputStream(data);
                        UserManager.getInstance().storeBinaryData(userID, USER_TASKS_KEY, in, data.length);
                    }
                }
            }
        }
        catch (Throwable ex)
        {
            TaskPlannerServerPlugin.LOGGER.error(ex);
            // Runs while the read lock is still held; refreshUserTasks takes it again, which the
            // reentrant lock allows for the holding thread.
            refreshUserTasks(userID, false);
            if (ex instanceof RuntimeException)
                throw (RuntimeException) ex;
            throw new IllegalStateException(StringFunctions.getUserFriendlyErrorMessage(ex), ex);
        }
        finally
        {
            lock.readLock().unlock();
        }

        // Reached only when no exception was thrown, and after the read lock is released.
        TaskNodeSynchronizer.userTasksChanged(userID);
    }

    /**
     * Stops the triggers but leaves the maps; both callers clear them afterwards under the write
     * lock.
     */
    private void deactivateAllTriggers()
    {
        for (Map<TriggerDefinition, Trigger> taskTriggers : triggersByTask.values())
        {
            for (Trigger trigger : taskTriggers.values())
            {
                trigger.deactivate();
            }
        }
    }

    /**
     * Null is rejected explicitly; registering an equal listener twice keeps a single entry.
     */
    public void registerEventListener(@Nonnull TaskEventListener listener)
    {
        if (listener == null)
        {
            throw new IllegalArgumentException("task event listener must not be null");
        }
        eventListeners.add(listener);
    }

    public void unregisterEventListener(@Nonnull TaskEventListener listener)
    {
        if (listener == null)
        {
            throw new IllegalArgumentException("task event listener must not be null");
        }
        eventListeners.remove(listener);
    }

    /**
     * Listeners run on the dispatcher, not on the calling thread. The caller's SessionTaskRegistry
     * is captured here and restored before each listener, so executions a listener starts see the
     * registry of the thread that fired the event. A listener's exception is logged and the next
     * listener still runs; session locals are removed after each call so nothing carries over.
     */
    private void fireEvent(TaskEvent event)
    {
        SessionTaskRegistry context = SessionTaskRegistry.current();
        Runnable task = () -> {
            eventListeners.forEach(l -> {
                try
                {
                    if (context != null)
                        SessionTaskRegistry.restore(context);
                    l.notify(event);
                }
                catch (Exception ex)
                {
                    TaskPlannerServerPlugin.LOGGER.error(ex);
                }
                finally
                {
                    SessionLocal.allRemoveThreadFromSession();
                }
            });
        };
        eventDispatcher.dispatchEvent(task);
    }

    /**
     * A null ID is rejected before loading; the live registered InternalTask is returned, or null
     * for an unknown ID.
     */
    public InternalTask getTask(@Nonnull GUID taskID)
    {
        if (taskID == null)
        {
            throw new IllegalArgumentException("taskID cannot be null!");
        }
        ensureLoaded();
        try
        {
            lock.readLock().lock();
            return tasksById.get(taskID);
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * Builds a snapshot: a new history filled from the stored one, with each running execution
     * merged in through updateExecution. isRunning and getExecutionHistory answer from that
     * snapshot, while state properties, owner and last-modified time are read from the live task
     * on each call. Returns null for an unknown task.
     */
    public com.inet.taskplanner.server.api.TaskExecution getTaskExecution(GUID taskID)
    {
        InternalTask task = getTask(taskID);
        if (task == null)
        {
            return null;
        }
        ExecutionHistoryImpl executionHistoryCopy = new ExecutionHistoryImpl();
        for (ExecutionInformationImpl taskExecution : executionHistory.getHistory(task.getTaskID()).getLastExecutions())
        {
            executionHistoryCopy.addExecution(taskExecution);
        }
        List<TaskExecution> runningExecutionCopy = runningExecutions.get(task.getTaskID());
        if (runningExecutionCopy != null)
        {
            for (TaskExecution running : runningExecutionCopy)
            {
                executionHistoryCopy.updateExecution(running.toInformation());
            }
        }

        return new com.inet.taskplanner.server.api.TaskExecution()
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public boolean isRunning()
            {
                return executionHistoryCopy.isRunning();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public GUID getTaskID()
            {
                return taskID;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Map<String, String> getStateProperties()
            {
                return task.getStateProperties();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public GUID getOwnerId()
            {
                return task.getOwnerId();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public long getLastModified()
            {
                return task.getLastModified();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public ExecutionHistory getExecutionHistory()
            {
                return executionHistoryCopy;
            }
        };
    }

    /**
     * IDs of the owner's tasks in list order, without visibility filters; a null or unknown owner
     * gives a new empty list.
     */
    public List<GUID> getUserTaskIDs(GUID userAccountId)
    {
        ensureLoaded();

        try
        {
            lock.readLock().lock();
            if (userAccountId != null)
            {
                List<InternalTask> owned = tasksByOwner.get(userAccountId);
                if (owned != null)
                    return owned.stream().map(InternalTask::getTaskID).collect(Collectors.toList());
            }
            return new ArrayList<>(0);
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * If the hosting plugin is loaded, tasks owned by the master account are only
     * visible when the current user is the master account.
     * @param task The task to be checked for visibility
     * @return <code>true</code> if the task is visible to the current user
     */
    private static boolean isVisibleToCurrentUser(InternalTask task)
    {
        // For example, with hosting loaded, a task owned by the master account is hidden from
        // every other current user but shown to the master account itself.
        if (!hostingLoaded)
            return true;

        if (!UserManager.MASTER_ACCOUNT_ID.equals(task.getOwnerId()))
            return true;

        return UserManager.MASTER_ACCOUNT_ID.equals(UserManager.getInstance()
                                                               .getCurrentUserAccountID());
    }

    /**
     * Filter non system tasks and system tasks
     * 
     * @param task check task
     * @return <code>true</code> if the task or its model is null, if it is not a system task or if it is a system task but the current user
     *         is TaskPlanner admin
     */
    private static boolean isVisibleTask(InternalTask task)
    {
        if (task == null || task.getModel() == null)
            return true;
        if (task.getModel().isSystemTask())
        {
            return TaskPlannerPermissions2.isTaskPlannerAdmin();
        }

        return true;
    }

    /**
     * Both filters apply: a master-owned task under hosting, or a system task for a non-admin, is
     * left out. listAllTasks applies only the system task filter.
     */
    public List<GUID> getAllTaskIDs()
    {
        ensureLoaded();
        try
        {
            lock.readLock().lock();
            return tasksById.values().stream()
                            .filter(TaskManagerImpl::isVisibleToCurrentUser)
                            .filter(TaskManagerImpl::isVisibleTask)
                            .map(InternalTask::getTaskID).collect(Collectors.toList());
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * Causes execution of the given task. The execution is unregarded of the on/off state of the task. The task does also not have to
     * be registered, it will not be activated!
     *
     * @param taskmodel the task to run
     * @param executionOwner the owner of the execution
     * @return the future of the execution
     */
    public CompletableFuture<Void> executeTask(TaskDefinition taskmodel, GUID executionOwner)
    {
        // Nothing is registered and nothing enters runningExecutions; task ID, parameters and both
        // callbacks are passed as null, and throwOnError as true.
        if (taskmodel == null)
            throw new IllegalArgumentException("A null definition is not allowed to execute");

        TaskExecution run = new TaskExecution();
        return new TaskSubmitter().submit(taskmodel, null, run, executionOwner, null, null, null, true);
    }

    /**
     * Permission and system task checks run before the null-owner check and before loading. The
     * definition is copied, so later changes by the caller don't reach the registered task, and a
     * system task is always stored under the privileged account whatever owner was passed.
     */
    public GUID addTask(TaskDefinition taskDefinition, GUID owner)
    {
        if (taskDefinition.isSystemTask() && !TaskPlannerPermissions2.isTaskPlannerAdmin())
        {
            throw new IllegalArgumentException("Insufficient permissions to set system task");
        }
        validateSystemTask(taskDefinition);
        if (owner == null)
        {
            throw new IllegalArgumentException("Given ownerId cannot be null!");
        }
        ensureLoaded();
        try
        {
            lock.readLock().lock();
            TaskDefinition copy = taskDefinition.copyTaskModel();
            if (copy.isSystemTask())
            {
                TaskPlannerServerPlugin.LOGGER.info(String.format("Creating system task '%s' as privileged owner", copy.getName()));
                owner = UserManager.PRIVILEGED_ACCOUNT_ID;
            }
            return createTask(owner, copy, true);
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * Same permission check and validation as addTask; the definition is copied before modifyTask,
     * which throws IllegalArgumentException for an unknown ID.
     */
    public void updateTask(GUID taskID, TaskDefinition newTaskDefinition)
    {
        if (newTaskDefinition.isSystemTask() && !TaskPlannerPermissions2.isTaskPlannerAdmin())
        {
            throw new IllegalArgumentException("Insufficient permissions to modify system task setting");
        }
        validateSystemTask(newTaskDefinition);
        ensureLoaded();
        try
        {
            lock.readLock().lock();
            modifyTask(taskID, newTaskDefinition.copyTaskModel(), true);
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * Only system tasks are checked: the series, every trigger, every job and every result action
     * must come from a factory that supports system tasks, and the first one that doesn't throws.
     */
    private void validateSystemTask(TaskDefinition taskDefinition)
    {
        if (!taskDefinition.isSystemTask())
        {
            return;
        }

        SeriesDefinition series = taskDefinition.getSeries();
        if (series != null)
        {
            checkComponentSupported(SeriesFactory.class, series.getExtensionName());
        }
        for (TriggerDefinition trigger : taskDefinition.getTriggers())
        {
            checkComponentSupported(TriggerFactory.class, trigger.getExtensionName());
        }
        for (JobDefinition job : taskDefinition.getJobs())
        {
            checkComponentSupported(JobFactory.class, job.getExtensionName());
        }
        for (ResultActionDefinition ra : taskDefinition.getResultActions())
        {
            checkComponentSupported(ResultActionFactory.class, ra.getExtensionName());
        }
    }

    private void checkComponentSupported(Class<?> componentClass, String extensionName)
    {
        // The factory is looked up by extension name in the component's class; the error message
        // names the extension that failed.
        AbstractFactory factory = (AbstractFactory)ServerPluginManager.getInstance()
                                                                            .getSingleInstanceByName(componentClass, extensionName,
                                                                                                     false);
        if (!factory.isSupportedForSystemTasks())
        {
            throw new IllegalArgumentException(TaskPlannerServerPlugin.MSG.getMsg("error.systemTask.componentNotSupported", extensionName));
        }
    }

    /**
     * Persists and adds a new TaskDefinition to the TaskManager.
     *
     * @param taskDefinition the model to persist and add
     * @return the new Task ID
     */
    private GUID createTask(final GUID ownerID, final TaskDefinition taskDefinition, boolean fireEvent)
    {
        // A freshly generated ID that is already registered is treated as an error rather than
        // overwriting the existing task.
        GUID taskID = GUID.generateNew();
        if (tasksById.containsKey(taskID))
        {
            throw new IllegalStateException("task already exists, taskID =  " + taskID);
        }

        // Triggers are built before the semaphore is taken and are not started here.
        Map<TriggerDefinition, Trigger> taskTriggers = createTriggers(taskDefinition.getTriggers(), taskID);

        InternalTask task = new InternalTask(taskID, ownerID, taskDefinition, System.currentTimeMillis());

        // The semaphore is keyed by the owner, so this serializes with every other change to that
        // owner's tasks.
        try (ThreadUtils.Semaphore sem = getTaskSemaphore(task))
        {
            synchronized (sem)
            {
                CopyOnWriteArrayList<InternalTask> tasksOfUser = tasksByOwner.get(ownerID);
                if (tasksOfUser == null)
                {
                    tasksOfUser = new CopyOnWriteArrayList<>();
                    tasksByOwner.put(ownerID, tasksOfUser);
                }
                tasksOfUser.add(task);
                tasksById.put(taskID, task);
                triggersByTask.put(taskID, taskTriggers);
                // activate returns early for a model that is already activated, so the flag is
                // cleared first; activate sets it again and starts the triggers. A definition
                // added as activated thus ends up activated with its triggers started.
                if (taskDefinition.isActivated())
                {
                    taskDefinition.setActivated(false);
                    activate(taskID, false);
                }
                // Persisted after activation so the stored flag matches; if the write fails,
                // persistUserTasks reloads the owner and rethrows, and no ADDED event is sent.
                persistUserTasks(ownerID);

                if (fireEvent == true)
                    fireEvent(new TaskEvent(TaskEvent.TaskEventType.ADDED, taskID));

                // Display names come from the user manager; an unknown account shows as null in
                // the message.
                TaskPlannerServerPlugin.LOGGER.info(String.format("Task '%s:%s' was added by user '%s'", getUserDisplayName(ownerID),
                                                                  taskDefinition.getName(), getCurrentUserDisplayName()));
            }
        }

        return taskID;
    }

    /**
     * Returns null for unknown accounts instead of throwing, so logging never fails over a missing
     * user.
     */
    private String getUserDisplayName(GUID userAccountID)
    {
        UserAccount userAccount = UserManager.getInstance().getUserAccount(userAccountID);
        if (userAccount == null)
            return null;
        return userAccount.getDisplayName();
    }

    private String getCurrentUserDisplayName()
    {
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        if (userAccount == null)
            return null;
        return userAccount.getDisplayName();
    }

    /**
     * Modifies a  {@link InternalTask} given its ID and the new definition
     *
     * @param taskId the ID of the task to modify
     * @param newModel the definition to update the task with
     * @return the owner of the task after the modification
     */
    private GUID modifyTask(final GUID taskId, final TaskDefinition newModel, boolean fireEvent)
    {
        // The existing InternalTask is updated in place, so anyone holding it sees the new model.
        InternalTask oldTask = tasksById.get(taskId);
        if (oldTask == null)
        {
            throw new IllegalArgumentException("task does not exist, taskID = " + taskId);
        }

        try (ThreadUtils.Semaphore sem = getTaskSemaphore(oldTask))
        {
            synchronized (sem)
            {
                TaskDefinition oldModel = oldTask.getModel();
                Map<TriggerDefinition, Trigger> taskTriggers = triggersByTask.get(taskId);
                // Trigger definitions are compared with equals: removed is old minus new, created
                // is new minus old, and shared ones keep their running Trigger. For example, old
                // [T1, T2] and new [T2, T3] give removed [T1] and created [T3], and T2's trigger
                // is left untouched.
                List<TriggerDefinition> removedTriggerModels = new ArrayList<TriggerDefinition>()
                {
                    {
                        addAll(oldModel.getTriggers());
                        this.removeAll(newModel.getTriggers());
                    }
                };
                List<TriggerDefinition> createdTriggerModels = new ArrayList<TriggerDefinition>()
                {
                    {
                        addAll(newModel.getTriggers());
                        this.removeAll(oldModel.getTriggers());
                    }
                };
                for (TriggerDefinition removeModel : removedTriggerModels)
                {
                    // A removed trigger is cleared and stopped only if the task was active; for an
                    // inactive task it was not running.
                    Trigger oldTrigger = taskTriggers.remove(removeModel);
                    if (oldTrigger != null && oldModel.isActivated())
                    {
                        oldTrigger.clearState();
                        oldTrigger.deactivate();
                    }
                }

                // New triggers go into a separate map and are merged into taskTriggers in the
                // branches below, once the activation change is known.
                Map<TriggerDefinition, Trigger> tempTaskTriggers = createTriggers(createdTriggerModels, taskId);

                boolean oldSystemTask = oldModel.isSystemTask();
                boolean newSystemTask = newModel.isSystemTask();
                GUID previousOwnerId = oldTask.getOwnerId();
                GUID acceptedOwnerId = previousOwnerId;
                // Ownership follows the system flag. Becoming a system task moves the task to the
                // privileged account; leaving that state gives it to the current user, or keeps
                // the privileged owner when no current user is known.
                if (!oldSystemTask && newSystemTask)
                {
                    TaskPlannerServerPlugin.LOGGER.info(String.format("Task '%s' switched to System Task by user '%s'",
                                                                      newModel.getName(), getCurrentUserDisplayName()));
                    acceptedOwnerId = UserManager.PRIVILEGED_ACCOUNT_ID;
                }
                else if (oldSystemTask && !newSystemTask)
                {
                    GUID currentUserID = UserManager.getInstance().getCurrentUserAccountID();
                    TaskPlannerServerPlugin.LOGGER.info(String.format("Task '%s' switched from System Task to normal by user '%s'",
                                                                      newModel.getName(), getCurrentUserDisplayName()));
                    if (currentUserID != null)
                        acceptedOwnerId = currentUserID;
                }

                // changeOwner moves the task between tasksByOwner lists; the semaphore held stays
                // the one of the previous owner.
                boolean ownerChanged = !oldTask.getOwnerId().equals(acceptedOwnerId);

                if (ownerChanged)
                    changeOwner(oldTask, acceptedOwnerId);

                // Fall 1: Task war aktiv und wird jetzt deaktiviert
                if (oldModel.isActivated() && !newModel.isActivated())
                {
                    // deactivate stops only the triggers already in taskTriggers; the new ones are
                    // merged afterwards and never started. The flag it clears on the old model is
                    // replaced by setModel below anyway.
                    deactivate(taskId, false);
                    taskTriggers.putAll(tempTaskTriggers);
                }
                // Fall 2: Task ist aktiv und wird verändert
                else if (oldModel.isActivated() && newModel.isActivated())
                {
                    // deactivate all if owner has changed
                    if (ownerChanged)
                    {
                        for (Trigger trigger : taskTriggers.values())
                        {
                            trigger.deactivate();
                        }
                    }

                    taskTriggers.putAll(tempTaskTriggers);
                    // After an owner change every trigger was stopped above and is now restarted
                    // under the new owner; without one, only the newly created triggers start and
                    // the existing ones keep running.
                    activateTriggers(taskId, ownerChanged ? taskTriggers : tempTaskTriggers);
                }
                // Fall 3: Task ist inaktiv und bleibt inaktiv
                else if (!oldModel.isActivated() && !newModel.isActivated())
                {
                    taskTriggers.putAll(tempTaskTriggers);
                }
                // Fall 4: Task war inaktiv und wird jetzt aktiviert
                else if (!oldModel.isActivated() && newModel.isActivated())
                {
                    taskTriggers.putAll(tempTaskTriggers);

                    // activate still sees the old model as inactive, so it sets that flag and
                    // starts all triggers, the merged new ones included; setModel then installs
                    // the new, already activated, model.
                    activate(taskId, false);
                }
                // The model is swapped only after the trigger work, which is why activate and
                // deactivate above act on the old model's flag.
                oldTask.setModel(newModel);
                oldTask.setLastModified(System.currentTimeMillis());
                // persist for old user and for new user
                if (!oldTask.getOwnerId().equals(previousOwnerId))
                    persistUserTasks(previousOwnerId);
                persistUserTasks(oldTask.getOwnerId());
                if (fireEvent == true)
                    fireEvent(new TaskEvent(TaskEvent.TaskEventType.MODIFIED, taskId));

                TaskPlannerServerPlugin.LOGGER.info(String.format("Task '%s:%s' was modified by user '%s'",
                                                                  getUserDisplayName(oldTask.getOwnerId()), oldTask.getModel().getName(),
                                                                  getCurrentUserDisplayName()));
                // The returned owner may differ from the one before the call.
                return oldTask.getOwnerId();
            }

        }
    }

    /**
     * Changes the owner of task.
     *
     * @param task the task.
     * @param newOwnerId the {@link GUID} of the new owner.
     */
    private void changeOwner(InternalTask task, GUID newOwnerId)
    {
        // A null owner leaves the task where it is. An emptied old list is dropped so
        // persistUserTasks then deletes or clears that owner's data, and the contains check keeps
        // the task from being listed twice under the new owner.
        if (newOwnerId == null)
            return;
        // remove task from old map
        CopyOnWriteArrayList<InternalTask> oldList = tasksByOwner.get(task.getOwnerId());
        if (oldList != null)
        {
            oldList.remove(task);
            if (oldList.isEmpty())
            {
                tasksByOwner.remove(task.getOwnerId());
            }
        }
        // change owner and populate to new map
        task.setOwnerId(newOwnerId);
        CopyOnWriteArrayList<InternalTask> list = tasksByOwner.get(newOwnerId);
        if (list == null)
        {
            list = new CopyOnWriteArrayList<>();
            tasksByOwner.put(newOwnerId, list);
        }
        if (!list.contains(task))
        {
            list.add(task);
        }
    }

    /**
     * Unknown IDs are ignored. The triggers are stopped and their state cleared before the task
     * leaves the maps and its history is removed.
     */
    public void removeTask(GUID taskID)
    {
        ensureLoaded();
        try
        {
            lock.readLock().lock();
            InternalTask task = tasksById.get(taskID);
            if (task == null)
                return;

            try (ThreadUtils.Semaphore sem = getTaskSemaphore(task))
            {
                synchronized (sem)
                {
                    deactivate(taskID, false);

                    tasksById.remove(taskID);
                    triggersByTask.remove(taskID);
                    executionHistory.removeHistory(taskID);

                    List<InternalTask> userTasks = tasksByOwner.get(task.getOwnerId());
                    userTasks.remove(task);
                    // An emptied list is dropped so persistUserTasks sees null and deletes or
                    // clears the owner's stored data.
                    if (userTasks.isEmpty())
                    {
                        tasksByOwner.remove(task.getOwnerId());
                    }

                    persistUserTasks(task.getOwnerId());

                    fireEvent(new TaskEvent(TaskEvent.TaskEventType.REMOVED, taskID));

                    TaskPlannerServerPlugin.LOGGER.info(String.format("Task '%s:%s' was removed  by user '%s'",
                                                                      getUserDisplayName(task.getOwnerId()), task.getModel().getName(),
                                                                      getCurrentUserDisplayName()));
                }
            }
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * On this public path activate also persists the owner's tasks and fires ACTIVATED; an unknown
     * ID throws IllegalArgumentException.
     */
    public void activateTask(GUID taskID)
    {
        ensureLoaded();
        try
        {
            lock.readLock().lock();
            activate(taskID, true);
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * Activates the given {@link TaskDefinition}, storing it in memory as an active task
     *
     * @param taskID to activate
     */
    private void activate(GUID taskID, boolean fireEvent)
    {
        // An already activated task returns without persisting or firing. With fireEvent false the
        // caller must persist, as createTask and modifyTask do.
        InternalTask task = tasksById.get(taskID);
        if (task == null)
        {
            throw new IllegalArgumentException(TaskPlannerServerPlugin.MSG.getMsg("taskplanner.task.notfound", taskID));
        }

        try (ThreadUtils.Semaphore sem = getTaskSemaphore(task))
        {
            synchronized (sem)
            {
                TaskDefinition model = task.getModel();
                if (model.isActivated())
                    return;
                model.setActivated(true);

                // activateTriggers may still skip starting them (recovery mode, veto, before
                // activateAll, inactive owner) while the flag stays set, so activateAll or
                // userAccountReactivated can start them later.
                Map<TriggerDefinition, Trigger> triggers = triggersByTask.get(taskID);
                activateTriggers(taskID, triggers);

                if (fireEvent == true)
                {
                    persistUserTasks(task.getOwnerId());
                    fireEvent(new TaskEvent(TaskEvent.TaskEventType.ACTIVATED, taskID));
                }
            }
        }
    }

    /**
     * Trigger firings held back during maintenance mode; each entry completes the future its
     * trigger received once it has run.
     */
    private final Queue<Runnable> pendingExecutions = new ConcurrentLinkedQueue<>();

    /**
     * Runs the executions that were queued while a maintenance mode was active.
     */
    public void finish()
    {
        // Drains the queue in arrival order on the calling thread; firings queued while it drains
        // are run as well, and the loop ends only when the queue is empty.
        Runnable pending;
        while ((pending = pendingExecutions.poll()) != null)
        {
            pending.run();
        }
    }

    /**
     * Activates all persisted triggers in a task with ExecutionHandler to start execution
     */
    private void activateTriggers(final GUID taskID, Map<TriggerDefinition, Trigger> taskTriggers)
    {
        // While loading, loaded is already true, so this returns at once and never recurses into
        // loadAll.
        ensureLoaded();

        if (ConfigurationManager.isRecoveryMode())
            return;
        if (VetoManager.getInstance().isCurrentlyVetoed())
            return;

        if (!triggersEnabled)
        {
            // if trigger are not ready now, they will be activated if activateAll() is called.
            return;
        }

        InternalTask task = tasksById.get(taskID);
        // Triggers of an inactive or unknown owner are not started; userAccountReactivated starts
        // them once the account is active again.
        if (!isUserActive(task.getOwnerId()))
            return;

        for (Map.Entry<TriggerDefinition, Trigger> entry : taskTriggers.entrySet())
        {

            // Each trigger receives a callback it calls when it fires; the callback returns the
            // execution's future, or a future completed later when a queued execution has run.
            entry.getValue()
                 .activate(taskID, (params) -> {

                     MaintenanceMode maintenanceMode = MaintenanceMode.getState();
                     // Maintenance state and queue size are checked under one monitor, and while
                     // anything is queued new firings are queued too, even after maintenance
                     // ended. For example, with two firings queued, a third one before finish runs
                     // is queued behind them.
                     synchronized (pendingExecutions)
                     {
                         if (maintenanceMode != MaintenanceMode.NONE || pendingExecutions.size() > 0)
                         {
                             TaskPlannerServerPlugin.LOGGER.debug("Would have normally triggered " + taskID
                                                                  + " but queuing because MaintenanceMode: " + maintenanceMode.name()
                                                                  + ", queue size: " + pendingExecutions.size());
                             CompletableFuture<Void> rv = new CompletableFuture<Void>();
                             pendingExecutions.add(queueExecution(taskID, entry, params, rv));
                             return rv;

                         }
                     }

                     // Runs outside the monitor, so a slow submission doesn't hold up other
                     // triggers' checks.
                     return runTrigger(taskID, entry, params);
                 });
        }
    }

    /**
     * The Runnable runs the trigger later and forwards the outcome to rv: a null result (task
     * removed or trigger unusable) completes rv normally, and a failed execution completes it
     * exceptionally.
     */
    private Runnable queueExecution(final GUID taskID, final Map.Entry<TriggerDefinition, Trigger> entry, Map<String, String> params,
                                    CompletableFuture<Void> rv)
    {
        return () -> {
            TaskPlannerServerPlugin.LOGGER.debug("Running queued execution of " + taskID);
            CompletableFuture<Void> execution = runTrigger(taskID, entry, params);
            if (execution != null)
            {
                execution.whenComplete((r, th) -> {
                    if (th != null)
                    {
                        rv.completeExceptionally(th);
                    }
                    else
                    {
                        rv.complete(null);
                    }
                });
            }
            else
            {
                rv.complete(null);
            }
        };
    }

    /**
     * The task is looked up again because it may have been removed since its trigger started; the
     * read lock is held only for this lookup.
     */
    private @Nullable CompletableFuture<Void> runTrigger(final GUID taskID, final Map.Entry<TriggerDefinition, Trigger> entry,
                                                         Map<String, String> params)
    {
        InternalTask locatedtask = null;
        try
        {
            lock.readLock().lock();
            locatedtask = tasksById.get(taskID);
        }
        finally
        {
            lock.readLock().unlock();
        }
        final InternalTask task = locatedtask;

        if (task == null)
        {
            TaskPlannerServerPlugin.LOGGER.debug(String.format("Task %s was triggered, but is already removed", taskID));
            return null;
        }

        String triggerExtension = entry.getKey().getExtensionName();

        TriggerFactory factory = (TriggerFactory)ServerPluginManager.getInstance().getSingleInstanceByName(TriggerFactory.class, triggerExtension, false);
        // The checks run inside the owner's account scope; an IOException from closing the scope
        // is logged and the execution still goes ahead.
        try (final Closeable userAccountScope = UserAccountScope.create(task.getOwnerId()))
        {
            // For example, a system task fired by a trigger whose factory doesn't support system
            // tasks gets usageAllowed false and records the componentNotSupported error instead of
            // running.
            boolean usageAllowed = !task.getModel().isSystemTask() || factory.isSupportedForSystemTasks();

            if (!factory.isAvailable() || !usageAllowed)
            {
                try (ThreadUtils.Semaphore sem = getTaskSemaphore(task))
                {
                    synchronized (sem)
                    {
                        // startExecution and finishExecution around the added error produce a
                        // complete history entry with start and end events, so the refusal shows
                        // in the history; null is returned as nothing was submitted.
                        TaskExecution run = startExecution(task, false);
                        if (usageAllowed)
                            run.getErrors()
                               .add(TaskPlannerServerPlugin.MSG.getMsg("error.execution.triggerNotAvailable",
                                                                       task.getModel().getName(),
                                                                       getUserDisplayName(task.getOwnerId()), triggerExtension));
                        else
                            run.getErrors().add(TaskPlannerServerPlugin.MSG.getMsg("error.systemTask.componentNotSupported", triggerExtension));

                        finishExecution(task, run);
                    }
                }
                return null;
            }
        }
        catch (IOException ex)
        {
            TaskPlannerServerPlugin.LOGGER.error(ex);
        }

        // execute is called after the owner's scope has been closed.
        return execute(task, false, params);
    }

    /**
     * Starts an execution of the given task.
     *
     * @param task the task to execute
     * @param throwOnError whether an inactive owner throws an exception instead of completing the future exceptionally
     * @param params the trigger parameters, may be null
     * @return the future of the execution
     */
    public CompletableFuture<Void> execute(@Nonnull InternalTask task, boolean throwOnError, @Nullable Map<String, String> params)
    {
        // All checks and startExecution run under the owner's semaphore, so they cannot interleave
        // with another change to that owner's tasks; the job itself goes to TaskSubmitter, and the
        // semaphore is taken again only in finishedTask.
        GUID taskID = task.getTaskID();
        TaskDefinition model = task.getModel();
        String taskName = model.getName();

        try (ThreadUtils.Semaphore sem = getTaskSemaphore(task))
        {
            synchronized (sem)
            {
                // A task already marked in the current registry is not started again; the caller
                // gets a normally completed future and only a warning is logged.
                if (!SessionTaskRegistry.markExecuted(taskID))
                {
                    TaskPlannerServerPlugin.LOGGER.warn(String.format("[LoopCheck] Attempted to start %s but was already executed in this sequence", taskName));
                    CompletableFuture<Void> rv = new CompletableFuture<>();
                    rv.complete(null);
                    return rv;
                }
                // An inactive owner leaves no history entry, unlike the permission and limit
                // failures below.
                if (!isUserActive(task.getOwnerId()))
                {
                    TaskPlannerServerPlugin.LOGGER.warn(String.format("Attempted to start %s but the account of the owner is not active", taskName));
                    IllegalStateException exception = new IllegalStateException(String.format("The owner of the task %s has been deactivated", taskName));
                    if (throwOnError)
                        throw exception;

                    CompletableFuture<Void> rv = new CompletableFuture<>();
                    rv.completeExceptionally(exception);
                    return rv;
                }
                // The permission and limit failures record a finished execution carrying the error
                // before failing the future, so they appear in the history.
                if (!hasTaskPlannerPermission(task.getOwnerId()))
                {
                    TaskPlannerServerPlugin.LOGGER.error(String.format("Attempted to start %s but owner has no taskplanner permission", taskName));
                    TaskExecution run = startExecution(task, throwOnError);
                    run.getErrors()
                       .add(TaskPlannerServerPlugin.MSG.getMsg("error.execution.noPermission", task.getModel().getName(),
                                                               getUserDisplayName(task.getOwnerId())));
                    finishExecution(task, run);
                    CompletableFuture<Void> rv = new CompletableFuture<>();
                    rv.completeExceptionally(
                                             new AccessDeniedException("Owner must have takplanner permission. OwnerID=" + task.getOwnerId()));
                    return rv;
                }
                // The limit is 100 unfinished executions, the same number the error message shows.
                if (hasTooManyRunning(task))
                {
                    TaskPlannerServerPlugin.LOGGER.error(String.format("Attempted to start %s but is already running too many times", taskName));
                    TaskExecution run = startExecution(task, throwOnError);
                    run.getErrors()
                       .add(TaskPlannerServerPlugin.MSG.getMsg("error.execution.parallel_limit_reached", task.getModel().getName(),
                                                               Integer.valueOf(100)));
                    finishExecution(task, run);
                    CompletableFuture<Void> rv = new CompletableFuture<>();
                    rv.completeExceptionally(new IllegalStateException("Limit of parallel execution reached"));
                    return rv;
                }
                TaskPlannerServerPlugin.LOGGER.info(String.format("Start Execution of task %s", taskName));
                final TaskExecution run = startExecution(task, throwOnError);
                // finishedTask runs after the submitted work, takes the semaphore again and
                // records the end only if the task is still registered.
                Runnable finishedTask = () -> {
                    try (ThreadUtils.Semaphore sem2 = getTaskSemaphore(task))
                    {
                        synchronized (sem2)
                        {

                            TaskPlannerServerPlugin.LOGGER.info(String.format("Execution of task %s finished", taskName));
                            InternalTask lookup = tasksById.get(task.getTaskID());
                            if (lookup != null)
                                finishExecution(lookup, run);
                        }
                    }
                };
                if (model.isSystemTask())
                {
                    TaskPlannerServerPlugin.LOGGER.info(String.format("Executing system task %s with privileged owner", taskName));
                }
                TaskSubmitter taskSubmitter = new TaskSubmitter();
                // The event callback lets the submitter fire events tagged with this run's
                // execution ID.
                CompletableFuture<Void> results = taskSubmitter.submit(model, params, run, task.getOwnerId(), taskID,
                                                                       (eventType) -> fireEvent(new TaskEvent(eventType, taskID, run.getExecutionID())),
                                                                       finishedTask, throwOnError);
                // The future is stored on the run so cancelTaskExecution can cancel it.
                run.setFuture(results);
                return results;
            }
        }
    }

    /**
     * Counts history entries whose finish time is still 0; with 99 such entries one more start is
     * allowed, with 100 the next start is refused.
     */
    private boolean hasTooManyRunning(InternalTask task)
    {
        ExecutionHistoryImpl history = executionHistory.getHistory(task.getTaskID());
        return history.getLastExecutions().stream().filter(e -> e.getExecutionFinishTime() == 0).count() >= 100L;
    }

    /**
     * Mirrors startExecution. It sets the finish time, which takes the entry out of
     * hasTooManyRunning's count, then saves the history and informs TaskNodeSynchronizer. It
     * removes the run, dropping an emptied list, so cancel and isExecutionRunning no longer see
     * it.
     */
    private void finishExecution(InternalTask task, TaskExecution run)
    {
        run.setExecutionFinishTime(System.currentTimeMillis());
        ExecutionHistoryImpl executionHistoryImpl = executionHistory.getHistory(task.getTaskID());
        executionHistoryImpl.updateExecution(run.toInformation());
        executionHistory.saveHistory(task.getTaskID(), executionHistoryImpl);

        // Exec Step für execution history
        TaskNodeSynchronizer.executionHistoryChanged(task.getTaskID());

        List<TaskExecution> exec = runningExecutions.get(task.getTaskID());
        if (exec != null)
        {
            exec.remove(run);
            if (exec.isEmpty())
                runningExecutions.remove(task.getTaskID());
        }

        fireEvent(new TaskEvent(TaskEvent.TaskEventType.EXECUTION_ENDED, task.getTaskID(), run.getExecutionID()));
    }

    /**
     * The entry is added with finish time 0 and saved at once, so after a restart the first load
     * finds it unfinished and marks it -1; the run enters runningExecutions before
     * EXECUTION_STARTED is fired.
     */
    private TaskExecution startExecution(InternalTask task, final boolean throwOnError)
    {
        final TaskExecution run = new TaskExecution();
        ExecutionHistoryImpl executionHistoryImpl = executionHistory.getHistory(task.getTaskID());
        executionHistoryImpl.addExecution(run.toInformation());
        executionHistory.saveHistory(task.getTaskID(), executionHistoryImpl);

        // Exec Step für execution history
        TaskNodeSynchronizer.executionHistoryChanged(task.getTaskID());

        List<TaskExecution> exec = runningExecutions.get(task.getTaskID());
        if (exec == null)
        {
            exec = new CopyOnWriteArrayList<>();
            runningExecutions.put(task.getTaskID(), exec);
        }
        exec.add(run);

        fireEvent(new TaskEvent(TaskEvent.TaskEventType.EXECUTION_STARTED, task.getTaskID(), run.getExecutionID()));
        return run;
    }

    /**
     * The permission is checked as the owner, not as the current thread's user, by opening the
     * owner's account scope for the check.
     */
    private boolean hasTaskPlannerPermission(GUID ownerID)
    {
        try (UserAccountScope scope = UserAccountScope.create(ownerID))
        {
            return SystemPermissionChecker.checkAccess(TaskPlanner.PERMISSION_TASKPLANNER);
        }
    }

    /**
     * An unknown account counts as inactive, so tasks whose owner is gone neither start triggers
     * nor execute.
     */
    private boolean isUserActive(GUID ownerID)
    {
        UserAccount account = UserManager.getInstance().getUserAccount(ownerID);
        if (account == null)
            return false;
        return account.isActive();
    }

    /**
     * On this public path deactivate also persists the owner's tasks and fires DEACTIVATED; an
     * unknown ID throws IllegalArgumentException.
     */
    public void deactivateTask(GUID taskID)
    {
        ensureLoaded();
        try
        {
            lock.readLock().lock();
            deactivate(taskID, true);
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * Inactive tasks return unchanged. Each trigger's state is cleared before it stops, unlike
     * userAccountDeactivated, which only stops triggers and keeps the activated flag so
     * reactivation can restart them.
     */
    private void deactivate(GUID taskID, boolean fireEvent)
    {
        InternalTask task = tasksById.get(taskID);
        if (task == null)
        {
            throw new IllegalArgumentException("task does not exist, taskID =  " + taskID);
        }

        try (ThreadUtils.Semaphore sem = getTaskSemaphore(task))
        {
            synchronized (sem)
            {
                TaskDefinition model = task.getModel();
                if (!model.isActivated())
                    return;
                Map<TriggerDefinition, Trigger> triggers = triggersByTask.get(taskID);

                for (Trigger trigger : triggers.values())
                {
                    trigger.clearState();
                    trigger.deactivate();
                }
                model.setActivated(false);

                if (fireEvent == true)
                {
                    persistUserTasks(task.getOwnerId());
                    fireEvent(new TaskEvent(TaskEvent.TaskEventType.DEACTIVATED, taskID));
                }
            }
        }
    }

    /**
     * Creates the trigger over the given map
     */
    private Map<TriggerDefinition, Trigger> createTriggers(List<TriggerDefinition> triggerDefinitions, GUID taskID)
    {
        // Each definition is handled alone: a missing factory (IllegalStateException), a null
        // trigger or any other exception is logged and that trigger left out. For example, three
        // definitions where one plugin is missing yield a map of two.
        ServerPluginManager pm = ServerPluginManager.getInstance();
        Map<TriggerDefinition, Trigger> triggersMap = new HashMap<>();
        for (TriggerDefinition triggerDefinition : triggerDefinitions)
        {
            try
            {
                TriggerFactory<?> taskFactory = (TriggerFactory<?>)pm.getSingleInstanceByName(TriggerFactory.class, triggerDefinition.getExtensionName(), false);

                Trigger task = taskFactory.createFrom(triggerDefinition, taskID);
                if (task == null)
                    TaskPlannerServerPlugin.LOGGER.error(String.format("Trigger returned from TriggerFactory %s was null!",
                                                                       triggerDefinition.getExtensionName()));
                else
                    triggersMap.put(triggerDefinition, task);
            }
            catch (IllegalStateException ex)
            {
                TaskPlannerServerPlugin.LOGGER.error(String.format("Missing task component: trigger '%s'. The providing plugin may be deactivated.",
                                                                   triggerDefinition.getExtensionName()));
            }
            catch (Exception ex)
            {
                TaskPlannerServerPlugin.LOGGER.error(String.format("TriggerFactory %s threw exception: Trigger cannot be activated",
                                                                   triggerDefinition.getExtensionName()));
                TaskPlannerServerPlugin.LOGGER.error(ex);
            }
        }
        return triggersMap;
    }

    /**
     * A null execution ID cancels every running execution of the task.
     */
    public void cancelTask(GUID taskID, boolean waitForCancelation)
    {
        cancelTaskExecution(taskID, null, waitForCancelation);
    }

    /**
     * The running list is copied under the read lock; cancelling and waiting happen after the lock
     * is released, so a wait doesn't hold up a reload.
     */
    public void cancelTaskExecution(GUID taskID, GUID executionID, boolean waitForCancelation)
    {
        ensureLoaded();
        List<TaskExecution> runs;
        try
        {
            lock.readLock().lock();
            InternalTask task = tasksById.get(taskID);
            if (task == null)
            {
                TaskPlannerServerPlugin.LOGGER.debug(String.format("Cannot cancel task %s because does not exist", taskID.toString()));
                return;
            }
            List<TaskExecution> execs = runningExecutions.get(taskID);
            if (execs == null)
                // no executions present
                return;

            runs = new ArrayList<>(execs);
        }
        finally
        {
            lock.readLock().unlock();
        }

        if (executionID != null)
        {
            // With an execution ID only that run remains; an ID that matches no run leaves an
            // empty list and ends in the not-running log below.
            runs.removeIf(exec -> !exec.getExecutionID().equals(executionID));
        }

        boolean found = false;
        for (TaskExecution run : runs)
        {
            CompletableFuture<Void> future = run.getFuture();
            // Runs whose future is not yet set cannot be cancelled and don't count as found.
            if (future != null)
            {
                found = true;
                future.cancel(true);
                if (waitForCancelation)
                {
                    try
                    {
                        // get on a cancelled future throws; the catch swallows that and any other
                        // exception.
                        future.get();
                    }
                    catch (Exception ex)
                    {
                        // ignore exception
                    }
                }
            }
        }
        if (!found)
        {
            TaskPlannerServerPlugin.LOGGER.debug(String.format("Cannot cancel task %s because it is not running", taskID.toString()));
            return;
        }
    }

    /**
     * Descriptions of one owner's tasks without visibility filters; an unknown owner gives an
     * empty list.
     */
    public List<TaskShortDescription> getUserTaskDescriptions(GUID userID)
    {
        ensureLoaded();
        try
        {

            lock.readLock().lock();
            List<InternalTask> tasks = tasksByOwner.get(userID);
            if (tasks != null)
            {
                return tasks.stream().map((t) -> TaskShortDescription.from(t)).collect(Collectors.toList());
            }
            return new ArrayList<>(0);
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * Applies only the system task filter, so master-owned tasks under hosting are listed here,
     * unlike in getAllTaskIDs.
     */
    public List<TaskShortDescription> listAllTasks()
    {
        ensureLoaded();
        try
        {

            lock.readLock().lock();
            return tasksById.values()
                            .stream()
                            .filter(TaskManagerImpl::isVisibleTask) // filter system tasks if not admin
                            .map((t) -> TaskShortDescription.from(t)).collect(Collectors.toList());
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void userAccountCreated(UserAccount userAccount)
    {
    }

    /**
     * {@inheritDoc}
     */
    public void userAccountBeforeUpdate(UserAccount userAccountBefore)
    {
    }

    /**
     * {@inheritDoc}
     */
    public void userAccountUpdated(UserAccount userAccountBefore, UserAccount userAccountAfter)
    {
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("squid:S2445")@Override
    public void userAccountDeactivated(UserAccount userAccount)
    {
        // Only the triggers of activated tasks are stopped. Activated flags, trigger state and
        // stored data stay, so userAccountReactivated can restart the same triggers; meanwhile
        // execute refuses runs through its active-owner check.
        ensureLoaded();
        try
        {
            lock.readLock().lock();
            GUID ownerId = userAccount.getID();
            List<InternalTask> tasks = tasksByOwner.get(ownerId);
            if (tasks == null)
            {
                // no tasks of user; trigger cant be present
                return;
            }
            try (ThreadUtils.Semaphore sem = getUserSemaphore(ownerId))
            {
                synchronized (sem)
                {
                    Iterator<InternalTask> taskIterator = tasks.iterator();
                    while (taskIterator.hasNext())
                    {
                        InternalTask task = taskIterator.next();
                        TaskDefinition model = task.getModel();

                        if (model.isActivated())
                        {
                            Map<TriggerDefinition, Trigger> triggers = triggersByTask.get(task.getTaskID());
                            for (Trigger trigger : triggers.values())
                            {
                                trigger.deactivate();
                            }
                        }
                    }
                }
            }
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void userAccountReactivated(UserAccount userAccount)
    {
        // Restarts the triggers of activated tasks through activateTriggers, which now passes the
        // owner check; recovery mode, a veto or triggers not yet enabled still skip them.
        ensureLoaded();
        try
        {
            lock.readLock().lock();
            GUID ownerId = userAccount.getID();
            List<InternalTask> tasks = tasksByOwner.get(ownerId);
            if (tasks == null)
            {
                // no tasks of user; trigger were also never present so nothing to activate
                return;
            }

            try (ThreadUtils.Semaphore sem = getUserSemaphore(ownerId))
            {
                synchronized (sem)
                {
                    Iterator<InternalTask> taskIterator = tasks.iterator();
                    while (taskIterator.hasNext())
                    {
                        InternalTask task = taskIterator.next();
                        TaskDefinition model = task.getModel();

                        if (model.isActivated())
                            activateTriggers(task.getTaskID(), triggersByTask.get(task.getTaskID()));
                    }
                }
            }
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void userAccountBeforeDeleted(UserAccount userAccount)
    {
        // Removes every task of the account from memory with its triggers and history, firing
        // REMOVED for each, before the account is deleted; the owner list is dropped only after
        // the loop, which iterates over it.
        ensureLoaded();
        GUID userID = userAccount.getID();
        try
        {
            lock.readLock().lock();
            List<InternalTask> tasks = tasksByOwner.get(userID);
            if (tasks == null)
                return;

            try (ThreadUtils.Semaphore sem = getUserSemaphore(userID))
            {
                synchronized (sem)
                {
                    for (InternalTask task : tasks)
                    {
                        GUID taskID = task.getTaskID();

                        deactivate(taskID, false);
                        tasksById.remove(taskID);
                        triggersByTask.remove(taskID);
                        executionHistory.removeHistory(taskID);

                        fireEvent(new TaskEvent(TaskEvent.TaskEventType.REMOVED, taskID));
                    }
                }
            }
            tasksByOwner.remove(userID);

            TaskPlannerServerPlugin.LOGGER.info(String.format("Tasks of user '%s' were removed because the account was deleted by user '%s'",
                                                              userAccount.getDisplayName(), getCurrentUserDisplayName()));
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * The semaphore follows the task's current owner, so after changeOwner the same task is
     * guarded by the new owner's semaphore.
     */
    private ThreadUtils.Semaphore getTaskSemaphore(InternalTask task)
    {
        return getUserSemaphore(task.getOwnerId());
    }

    /**
     * One semaphore per owner, named from the prefix and the owner's ID.
     */
    private ThreadUtils.Semaphore getUserSemaphore(GUID userID)
    {
        return ThreadUtils.getSemaphore("taskplanner-" + userID.toString());
    }

    public void userAccountDeleted(UserAccount userAccount)
    {
    }

    /**
     * Enables triggers for the rest of this manager's life and starts those of all activated
     * tasks, which activateTriggers skipped until now; it runs under the read lock, alongside
     * other operations.
     */
    public void activateAll()
    {
        ensureLoaded();
        try
        {
            lock.readLock().lock();
            triggersEnabled = true;

            for (Map.Entry<GUID, Map<TriggerDefinition, Trigger>> triggerEntry : triggersByTask.entrySet())
            {
                if (tasksById.get(triggerEntry.getKey()).getModel().isActivated())
                    activateTriggers(triggerEntry.getKey(), triggerEntry.getValue());
            }
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * Scans the running executions of all tasks; a run counts as running from startExecution until
     * finishExecution. Without ensureLoaded, a call before loading finds no runs and returns
     * false.
     */
    public boolean isExecutionRunning(GUID executionId)
    {
        try
        {
            lock.readLock().lock();
            for (List<TaskExecution> execs : runningExecutions.values())
            {
                for (TaskExecution run : execs)
                {
                    if (run.getExecutionID().equals(executionId))
                    {
                        return true;
                    }
                }
            }
        }
        finally
        {
            lock.readLock().unlock();
        }
        
        return false;
    }
}
