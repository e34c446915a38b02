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
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.event.TaskEvent;
import com.inet.taskplanner.server.api.event.TaskEventListener;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Main class to manage tasks.
 */
public class TaskManager implements UserEventListener {

    /** binary data key to store the tasks of a user */
    public static final BinaryDataKey USER_TASKS_KEY = new BinaryDataKey("taskplannerusertasks", false);

    private static TaskManager instance;

    /** listeners for {@link TaskEvent}s */
    private CopyOnWriteArraySet<TaskEventListener> eventListeners = new CopyOnWriteArraySet<>();

    /** map from ID to task */
    private ConcurrentMap<GUID, InternalTask> tasksById = new ConcurrentHashMap<>();

    /** map from ID to instances of {@link Trigger} */
    private ConcurrentMap<GUID, Map<TriggerDefinition, Trigger>> triggersByTaskId = new ConcurrentHashMap<>();

    /** map from owner ID to task */
    private ConcurrentMap<GUID, CopyOnWriteArrayList<InternalTask>> tasksByOwner = new ConcurrentHashMap<>();

    /** the event dispatcher */
    private static final EventDispatcher eventDispatcher = new EventDispatcher();

    /** set to true whiles loading tasks */
    private boolean loading;

    /** set to true when tasks are loaded */
    private boolean loaded;

    /** set to true when the activation of triggers is enabled */
    private boolean activationEnabled;

    /** lock object for {@link #loadTasks()} */
    private Object loadLock = new Object();

    /** the main lock for all operations */
    private ReadWriteLock lock = new ReentrantReadWriteLock(); //locks the whole add/update/remove processes

    TaskManager() {
        // do nothing, only for singleton
    }

    /**
     * Get the TaskManager instance
     *
     * @return TaskManager instance
     */
    public static synchronized TaskManager getInstance() {
        // The instance can only be created while the plugin manager is in INIT state; any other
        // state throws. Once created, it is returned in every state.
        if (instance == null) {
            ServerPluginManager.ServerPluginManagerState state = ServerPluginManager.getInstance().getState();
            if (state != ServerPluginManager.ServerPluginManagerState.INIT) {
                throw new IllegalStateException(String.format("TaskPlanner can only be used when Server is initialized. "
                    + "Please wait for server initialization. Current State is %s", state));
            }
            instance = new TaskManager();
        }
        return instance;
    }

    /**
     * Resets the manager and drops the singleton instance
     */
    public void reset() {
        try {
            lock.writeLock().lock();
            deactivateAllTriggers();
            tasksById.clear();
            triggersByTaskId.clear();
            eventListeners.clear();
        } finally {
            lock.writeLock().unlock();
        }
        // The singleton is dropped after the lock is released, so the next getInstance call builds
        // a fresh manager.
        instance = null;
    }

    /**
     * Reloads all task and overwrites the current state of all things in memory
     */
    public void reloadAll() {
        loadTasks();
    }

    /**
     * Call this if task data is needed. This loads the data from disk if not already loaded
     */
    public void ensureLoaded() {
        // Unsynchronized fast path. A thread that finds another one loading waits for the load
        // to finish, unless it already holds the main lock.
        if (loaded) {
            return;
        }
        boolean doLoad = false;
        synchronized (loadLock) {
            if (!loaded && !loading) {
                doLoad = true;
                loading = true;
            }
        }
        if (doLoad) {
            loadTasks();
        } else {
            ReentrantReadWriteLock rwLock = (ReentrantReadWriteLock) lock;
            if (rwLock.getReadHoldCount() == 0 && !rwLock.isWriteLockedByCurrentThread()) {
                awaitLoaded();
            }
        }
    }

    /**
     * Call this if tasks should be loaded and you should wait until the loading is finished.
     */
    public void awaitLoaded() {
        boolean doLoad = false;
        synchronized (loadLock) {
            if (loaded) {
                return;
            }
            // Waits for the notifyAll at the end of loadTasks. If interrupted, the method logs the
            // interruption and returns, whether or not loading has finished.
            if (loading) {
                try {
                    loadLock.wait();
                } catch (InterruptedException e) {
                    TaskPlannerServerPlugin.LOGGER.error(e);
                }
            } else {
                doLoad = true;
                loading = true;
            }
        }
        if (doLoad) {
            loadTasks();
        }
    }

    /**
     * Loads all tasks from disk
     */
    @SuppressWarnings("unchecked")
    private void loadTasks() {
        // Clearing loaded here makes ensureLoaded skip its fast path during a reload. Callers then
        // block on the read lock until this method releases the write lock.
        synchronized (loadLock) {
            loaded = false;
            loading = true;
        }

        TaskPlannerServerPlugin.LOGGER.info("Load Taskplanner Tasks");
        try {
            // The write lock excludes every public operation, because all of them hold the read
            // lock. The read/write lock is reentrant, so the activateTriggers and ensureLoaded
            // calls below do not block this thread.
            lock.writeLock().lock();
            // Cleanup everything
            deactivateAllTriggers();
            tasksById.clear();
            triggersByTaskId.clear();
            tasksByOwner.clear();

            Iterator<GUID> userIter = UserManager.getInstance().getIteratorOverUserAccountIDs(USER_TASKS_KEY);
            // one Json instance for all users
            Json json = new Json();
            while (userIter.hasNext()) {
                GUID userAccountId = userIter.next();
                List<InternalTask> tasks = null;
                try (InputStream in = UserManager.getInstance().getBinaryData(userAccountId, USER_TASKS_KEY)) {
                    if (in == null) {
                        continue;
                    }
                    Map<String, Object> context = new HashMap<>();
                    tasks = (List<InternalTask>) json.fromJson(new EncodedReader(in),
                            new JsonParameterizedType(List.class, new Type[] { InternalTask.class }), context, null);
                } catch (JsonException | IOException e) {
                    TaskPlannerServerPlugin.LOGGER.error(new IllegalStateException(String.format("Tasks of user %s will not be "
                            + "initialized because persisted data could not be deserialized.", userAccountId), e));
                    continue;
                }

                if (tasks == null || tasks.isEmpty()) {
                    continue;
                }
                CopyOnWriteArrayList<InternalTask> tasksByUserMap = new CopyOnWriteArrayList<>();

                for (InternalTask task : tasks) {
                    List<?> executions = task.getExecutionHistory().getLastExecutions();

                    // A last execution with a finish time of 0 is treated as one that never ended,
                    // for example because the server stopped while it ran. runTask saves right
                    // after startTask, so such records can be on disk. Setting -1 and clearing the
                    // current execution information keeps the task from looking like it is still
                    // running after a load.
                    if (executions.size() > 0) {
                        ExecutionInformationImpl lastExecution = (ExecutionInformationImpl) executions.get(executions.size() - 1);
                        if (lastExecution.getExecutionFinishTime() == 0) {
                            lastExecution.setExecutionFinishTime(-1);// reset
                            task.setExecutionInformation(null); // reset
                        }
                    }
                    // The user whose stored data held the task is the owner. A different or
                    // missing owner ID in the data is overwritten with that account ID.
                    if (task.getOwnerId() == null || !task.getOwnerId().equals(userAccountId)) {
                        //In case task was moved to another user-folder, update task-info
                        task.setOwnerId(userAccountId);
                    }

                    GUID taskID = task.getTaskID();
                    Map<TriggerDefinition, Trigger> triggers = createTriggers(task.getModel().getTriggers(), taskID);
                    // The task must be in tasksById before activateTriggers runs, because
                    // activateTriggers looks up the owner through this map.
                    tasksById.put(taskID, task);
                    triggersByTaskId.put(taskID, triggers);
                    tasksByUserMap.add(task);
                    // The same per-user list is put for every task of this user; repeated puts
                    // replace the entry with the identical list.
                    tasksByOwner.put(task.getOwnerId(), tasksByUserMap);

                    // During the initial load activationEnabled is still false, so this only
                    // records nothing. Triggers start later when enableActivation walks all tasks.
                    if (task.getModel().isActivated()) {
                        activateTriggers(taskID, triggers);
                    }
                }
            }
        } catch (IllegalStateException e) {
            TaskPlannerServerPlugin.LOGGER.error(e);
            return;
        } finally {
            lock.writeLock().unlock();
            synchronized (loadLock) {
                loaded = true;
                loading = false;
                loadLock.notifyAll();
            }
        }
    }

    /**
     * Saves all tasks of given user to disk
     *
     * @param userAccountId {@link GUID} of the user to save
     */
    private void saveUserTasks(GUID userAccountId) {
        ensureLoaded();
        try {
            lock.readLock().lock();
            List<InternalTask> userTasks = tasksByOwner.get(userAccountId);

            // if a user has no tasks: delete tasks
            if (userTasks == null) {
                UserManager.getInstance().deleteBinaryData(userAccountId, USER_TASKS_KEY);
                return;
            }
            // Several threads can hold the read lock at once. Synchronizing on the owner's list
            // makes serializing and storing the same user's tasks one at a time.
            synchronized (userTasks) {
                FastByteArrayOutputStream out = new FastByteArrayOutputStream();
                Appendable w;
                // In debug mode the tasks are written as plain UTF-8 text; otherwise EncodedWriter
                // is used. loadTasks always reads with EncodedReader.
                if (ServerPluginManager.DEBUG) {
                    w = new UTF8StreamWriter(out);
                } else {
                    w = new EncodedWriter(out);
                }
                Json json = new Json();
                json.toJson(userTasks, w);
                FastByteArrayInputStream in = new FastByteArrayInputStream(out.toByteArray());
                UserManager.getInstance().storeBinaryData(userAccountId, USER_TASKS_KEY, in);
            }
        } catch (IOException e) {
            TaskPlannerServerPlugin.LOGGER.error(e);
            return;
        } finally {
            lock.readLock().unlock();
        }
    }

    private void deactivateAllTriggers() {
        Iterator<Map<TriggerDefinition, Trigger>> triggerIterator = triggersByTaskId.values().iterator();
        while (triggerIterator.hasNext()) {
            Map<TriggerDefinition, Trigger> triggers = triggerIterator.next();
            for (Trigger trigger : triggers.values()) {
                trigger.deactivate();
            }
        }
    }

    // region EventListener

    /**
     * Register TaskEventListener
     *
     * @param listener the listener
     */
    public void registerEventListener(@Nonnull TaskEventListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("task event listener must not be null");
        }
        this.eventListeners.add(listener);
    }

    /**
     * Unregister TaskEventListener
     *
     * @param listener the listener
     */
    public void unregisterEventListener(@Nonnull TaskEventListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("task event listener must not be null");
        }
        this.eventListeners.remove(listener);
    }

    /**
     * Informs all TaskEventListeners
     *
     * @param event the event that happened
     */
    private void fireEvent(final TaskEvent event) {
        // Listeners run on the dispatcher, not on the caller's thread, so events arrive after the
        // firing method may have returned. Each listener's exception is logged so the rest still
        // get notified. The session association is removed after every listener.
        Runnable dispatchedRunnable = () -> eventListeners.forEach(l -> {
            try {
                l.notify(event);
            } catch (Exception e) {
                TaskPlannerServerPlugin.LOGGER.error(e);
            } finally {
                SessionLocal.allRemoveThreadFromSession();
            }
        });
        eventDispatcher.dispatchEvent(dispatchedRunnable);
    }

    // endregion

    // region Get
    /**
     * Get the task with given id
     *
     * @param taskID ID of the task
     * @return found task
     */
    public InternalTask getTask(@Nonnull GUID taskID) {
        if (taskID == null) {
            throw new IllegalArgumentException("taskID cannot be null!");
        }
        ensureLoaded();

        try {
            lock.readLock().lock();
            return tasksById.get(taskID);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Get all TaskIDs for given UserAccount
     *
     * @param userAccountId {@link GUID} of user account
     * @return all TaskIDs from current User or an empty list.
     */
    public List<GUID> getUserTaskIDs(GUID userAccountId) {
        ensureLoaded();
        try {
            lock.readLock().lock();
            if (userAccountId != null) {
                List<InternalTask> tasks = tasksByOwner.get(userAccountId);
                if (tasks != null) {
                    return tasks.stream().map(InternalTask::getTaskID).collect(Collectors.toList());
                }
            }
            return new ArrayList<>(0);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Get all TaskIDs for all user
     *
     * @return all TaskIDs
     */
    public List<GUID> getAllTaskIDs() {
        ensureLoaded();
        try {
            lock.readLock().lock();
            return tasksById.values().stream().map(InternalTask::getTaskID).collect(Collectors.toList());
        } finally {
            lock.readLock().unlock();
        }
    }
    // endregion

    // region Execution

    /**
     * Execute the given task definition once directly.
     * <p>
     * Please note that execution information is not saved after execution.
     *
     * @param taskToExecute given task to execute
     * @param ownerId ID of user set as creator.
     * @return future to signal execution complete.
     */
    public Future<Void> executeTask(TaskDefinition taskToExecute, GUID ownerId) {
        if (taskToExecute == null) {
            throw new IllegalArgumentException("A null definition is not allowed to execute");
        }
        ExecutionInformationImpl executionInformationNotAdded = new ExecutionInformationImpl();
        // The execution information belongs to no stored task and no task ID or event callback is
        // passed. Nothing of this run is persisted or reported as a TaskEvent.
        return new TaskExecutor().execute(taskToExecute, executionInformationNotAdded, ownerId, null, null);
    }

    /**
     * Adds the given task.
     * <p>
     * If the given task model is activated, the triggers of the new task are activated.
     * </p>
     * <p>
     * A new triggers instances will be created.
     * </p>
     *
     * @param task {@link TaskDefinition} to save
     * @param ownerId ID of user set as creator; must not be null
     * @return the ID of the created task
     */
    public GUID addTask(TaskDefinition task, GUID ownerId) {
        if (task == null) {
            throw new IllegalArgumentException("Given task cannot be null!");
        }
        if (ownerId == null) {
            throw new IllegalArgumentException("Given ownerId cannot be null!");
        }
        ensureLoaded();
        try {
            lock.readLock().lock();
            // The stored model comes from copyTaskModel(), not the caller's object passed in.
            GUID taskID = createTask(ownerId, task.copyTaskModel(), true);
            saveUserTasks(ownerId);
            return taskID;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Updates the task model of the given task with the given one.
     * <p>
     * The triggers are activated or deactivated according to the activation state of the given task model.
     * <p>
     * Triggers configured in the given task model that are not part of the old model will be instantiated
     * </p>
     *
     * @param taskID ID of the task to update.
     * @param taskModel New {@link TaskDefinition} to assign to existing task.
     */
    public void updateTask(GUID taskID, TaskDefinition taskModel) {
        ensureLoaded();
        try {
            lock.readLock().lock();
            GUID userAccountId = applyTaskModel(taskID, taskModel.copyTaskModel(), true);
            saveUserTasks(userAccountId);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Task creation logic.
     * <p>
     * A new task is created.
     * <p>
     * If the model of the new task is activated, the triggers of the new task are activated.
     * <p>
     * A new triggers instances will be created.
     *
     * @param userAccountId ID of the user to which the task belongs.
     * @param task Task to create.
     * @param fireAdd informs if a {@link TaskEvent} with type {@link TaskEvent.TaskEventType#ADDED} should be
     *        fired.
     * @return the ID of the created task
     */
    private GUID createTask(GUID userAccountId, TaskDefinition task, boolean fireAdd) {
        GUID taskID = GUID.generateNew();
        // The freshly generated ID is guarded by its per-ID semaphore like every other task
        // operation; a collision with an existing task is rejected.
        try (ThreadUtils.Semaphore s = ThreadUtils.getSemaphore(taskID)) {
            synchronized (s) {
                if (tasksById.containsKey(taskID)) {
                    throw new IllegalStateException("task already exists, taskID =  " + taskID);
                }
                Map<TriggerDefinition, Trigger> triggers = createTriggers(task.getTriggers(), taskID);
                InternalTask newTask = new InternalTask(taskID, userAccountId, task, System.currentTimeMillis());

                CopyOnWriteArrayList<InternalTask> userTasks = tasksByOwner.get(userAccountId);
                if (userTasks == null) {
                    userTasks = new CopyOnWriteArrayList<>();
                    tasksByOwner.put(userAccountId, userTasks);
                }
                userTasks.add(newTask);
                tasksById.put(taskID, newTask);
                triggersByTaskId.put(taskID, triggers);

                // activateTaskInternal returns early when the task's model is already flagged
                // active. The flag is cleared first so that it takes its full path: it sets the
                // flag again and activates the new triggers. Without this the triggers of a new
                // activated task would never start.
                if (task.isActivated()) {
                    task.setActivated(false);
                    activateTaskInternal(taskID, false);
                }

                if (fireAdd) {
                    fireEvent(new TaskEvent(TaskEvent.TaskEventType.ADDED, taskID));
                }
                TaskPlannerServerPlugin.LOGGER.info(String.format("Task '%s:%s' was added by user '%s'",
                        getUserDisplayName(userAccountId), task.getName(), getUserName()));
            }
        }
        return taskID;
    }

    private String getUserDisplayName(GUID userAccountId) {
        UserAccount taskUser = UserManager.getInstance().getUserAccount(userAccountId);
        if (taskUser == null) {
            return null;
        }
        return taskUser.getDisplayName();
    }

    /**
     * Returns null when there is no current user, for example on a trigger thread; the log
     * messages then show "null".
     */
    private String getUserName() {
        UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
        if (currentUser == null) {
            return null;
        }
        return currentUser.getDisplayName();
    }

    /**
     * Task update logic.
     * <p>
     * The triggers are activated or deactivated according to the activation state of the new task model.
     * <p>
     * Triggers configured in the new task model that are not part of the old model will be instantiated
     *
     * @param taskID ID of the task to update.
     * @param newTaskModel New {@link TaskDefinition} to assign to existing task.
     * @param fireMod informs if a {@link TaskEvent} with type {@link TaskEvent.TaskEventType#MODIFIED} should be fired
     * @return ID of the task's user
     */
    private GUID applyTaskModel(GUID taskID, TaskDefinition newTaskModel, boolean fireMod) {
        GUID userAccountId;
        try (ThreadUtils.Semaphore s = ThreadUtils.getSemaphore(taskID)) {
            synchronized (s) {
                InternalTask task = tasksById.get(taskID);
                if (task == null) {
                    throw new IllegalArgumentException("task does not exist, taskID =  " + taskID);
                }
                TaskDefinition oldTask = task.getModel();

                Map<TriggerDefinition, Trigger> currentTriggers = triggersByTaskId.get(taskID);
                // These are list differences based on TriggerDefinition.equals. A definition equal
                // in both models keeps its existing Trigger instance and stays active. removeAll
                // drops every equal occurrence, so duplicates in the new list are all treated as
                // kept.
                List<TriggerDefinition> removedTriggers = new ArrayList<TriggerDefinition>() {
                    {
                        addAll(oldTask.getTriggers());
                        removeAll(newTaskModel.getTriggers());
                    }
                };
                List<TriggerDefinition> addedTriggers = new ArrayList<TriggerDefinition>() {
                    {
                        addAll(newTaskModel.getTriggers());
                        removeAll(oldTask.getTriggers());
                    }
                };

                // Remove "removed" triggers from running triggers map
                for (TriggerDefinition definition : removedTriggers) {
                    // The map can lack a definition if its factory failed in createTriggers, so
                    // remove() may return null here. Only triggers of a task that was active are
                    // running, and only those are deactivated.
                    Trigger trigger = currentTriggers.remove(definition);
                    if (trigger != null && oldTask.isActivated()) {
                        trigger.deactivate();
                    }
                }
                // instantiate "added" triggers
                Map<TriggerDefinition, Trigger> newTriggers = createTriggers(addedTriggers, taskID);

                // All four combinations of old and new activation state are covered. Only the case
                // where both are activated calls activateTriggers directly. Kept triggers are
                // already running there, so only the new instances are started. In the
                // deactivation case the new triggers are added after deactivateTaskInternal and
                // are never started.
                if (oldTask.isActivated() && !newTaskModel.isActivated()) {
                    // If old task was activated and now no more activated, deactivate task
                    deactivateTaskInternal(taskID, false);
                    currentTriggers.putAll(newTriggers);
                } else if (oldTask.isActivated() && newTaskModel.isActivated()) {
                    // Old triggers are still active here !!
                    currentTriggers.putAll(newTriggers);
                    // Activate new triggers
                    activateTriggers(taskID, newTriggers);
                } else if (!oldTask.isActivated() && !newTaskModel.isActivated()) {
                    currentTriggers.putAll(newTriggers);
                } else if (!oldTask.isActivated() && newTaskModel.isActivated()) {
                    // old task was deactivated and new task model is now activated so activate
                    currentTriggers.putAll(newTriggers);
                    // This activates the whole merged map, kept and new triggers alike, because
                    // the old model was inactive and none of them are running.
                    activateTaskInternal(taskID, false);
                }

                // The new model is installed only after the activation branches.
                // activateTaskInternal and deactivateTaskInternal decide by the flag of the model
                // currently stored on the task, which must still be the old one at that point.
                task.setModel(newTaskModel);
                task.setLastModified(System.currentTimeMillis());

                if (fireMod) {
                    fireEvent(new TaskEvent(TaskEvent.TaskEventType.MODIFIED, taskID));
                }
                TaskPlannerServerPlugin.LOGGER.info(String.format("Task '%s:%s' was modified by user '%s'",
                        getUserDisplayName(task.getOwnerId()), task.getModel().getName(), getUserName()));
                userAccountId = task.getOwnerId();
            }
        }
        return userAccountId;
    }

    /**
     * Remove the task by given ID
     *
     * @param taskID ID of the task to remove
     */
    public void removeTask(GUID taskID) {
        ensureLoaded();
        try {
            lock.readLock().lock();
            try (ThreadUtils.Semaphore s = ThreadUtils.getSemaphore(taskID)) {
                synchronized (s) {
                    InternalTask task = tasksById.get(taskID);
                    if (task == null) {
                        return;
                    }
                    // deactivateTaskInternal throws for an unknown ID, so it must run before the
                    // task leaves tasksById.
                    deactivateTaskInternal(taskID, false);

                    tasksById.remove(taskID);
                    triggersByTaskId.remove(taskID);
                    CopyOnWriteArrayList<InternalTask> tasksByUser = tasksByOwner.get(task.getOwnerId());
                    tasksByUser.remove(task);
                    // The owner's list is dropped once empty. saveUserTasks then finds no list and
                    // deletes the stored data instead of saving an empty list.
                    if (tasksByUser.isEmpty()) {
                        tasksByOwner.remove(task.getOwnerId());
                    }
                    fireEvent(new TaskEvent(TaskEvent.TaskEventType.REMOVED, taskID));
                    saveUserTasks(task.getOwnerId());
                    TaskPlannerServerPlugin.LOGGER.info(String.format("Task '%s:%s' was removed  by user '%s'",
                            getUserDisplayName(task.getOwnerId()), task.getModel().getName(), getUserName()));
                }
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Activate the task and all of its triggers.
     *
     * @param taskID ID of the task
     */
    public void activateTask(GUID taskID) {
        ensureLoaded();
        try {
            lock.readLock().lock();
            activateTaskInternal(taskID, true);
        } finally {
            lock.readLock().unlock();
        }
    }

    private void activateTaskInternal(GUID taskID, boolean fireActivation) {
        try (ThreadUtils.Semaphore s = ThreadUtils.getSemaphore(taskID)) {
            synchronized (s) {
                InternalTask task = tasksById.get(taskID);
                if (task == null) {
                    throw new IllegalArgumentException("task does not exist, taskID =  " + taskID);
                }
                TaskDefinition taskModel = task.getModel();
                if (taskModel.isActivated()) {
                    return;
                }
                taskModel.setActivated(true);
                activateTriggers(taskID, triggersByTaskId.get(taskID));

                if (fireActivation) {
                    fireEvent(new TaskEvent(TaskEvent.TaskEventType.ACTIVATED, taskID));
                    //Changes to task
                    saveUserTasks(task.getOwnerId());
                }
            }
        }
    }

    private void activateTriggers(final GUID taskID, Map<TriggerDefinition, Trigger> triggers) {
        ensureLoaded();
        //all features are on "hold" when server is in recovery mode
        if (ConfigurationManager.isRecoveryMode()) {
            return;
        }
        //no tasks are active while vetoed
        if (VetoManager.getInstance().isCurrentlyVetoed()) {
            return;
        }
        //no tasks are active until enableActivation() is called
        if (!activationEnabled) {
            return;
        }
        // Requires the task to already be registered in tasksById. The gates above mean an
        // activated task can have no running triggers, while its model still reports it as
        // activated.
        GUID ownerId = tasksById.get(taskID).getOwnerId();
        if (!isOwnerActive(ownerId)) {
            return;
        }

        for (Map.Entry<TriggerDefinition, Trigger> entry : triggers.entrySet()) {
            // This callback runs when the trigger fires, possibly much later and on another
            // thread. It fetches the task again so that a removal in the meantime leads to a
            // logged skip instead of an execution.
            entry.getValue().activate(taskID, () -> {
                InternalTask task;
                try {
                    lock.readLock().lock();
                    task = tasksById.get(taskID);
                } finally {
                    lock.readLock().unlock();
                }
                if (task == null) {
                    TaskPlannerServerPlugin.LOGGER.debug(String.format("Task %s was triggered, but is already removed", taskID));
                    return null;
                }
                TriggerFactory triggerFactory;

                //test if the trigger factory is available in the plugins
                String extensionName = entry.getKey().getExtensionName();
                triggerFactory = (TriggerFactory) ServerPluginManager.getInstance().getSingleInstanceByName(TriggerFactory.class, extensionName, false);
                //execute the task of the account of the owner
                try (Closeable c = UserAccountScope.create(task.getOwnerId());) {
                    // When the trigger's factory plugin is no longer available, the task is not
                    // run. A failed execution with an error message is recorded instead, so the
                    // history shows why nothing happened.
                    if (!triggerFactory.isAvailable()) {
                        //No trigger-factory into ExecutionInformation-object
                        try (ThreadUtils.Semaphore s = ThreadUtils.getSemaphore(taskID)) {
                            synchronized (s) {
                                startTask(task);
                                task.getExecutionInformation().getErrors().add(TaskPlannerServerPlugin.MSG.getMsg("error.execution.triggerNotAvailable",
                                        task.getModel().getName(),
                                        getUserDisplayName(task.getOwnerId()),
                                        extensionName));
                                finishTask(task);
                            }
                        }
                        saveUserTasks(task.getOwnerId());//Due to changed ExecutionInformation

                        return null;
                    }
                } catch (IOException e) {
                    TaskPlannerServerPlugin.LOGGER.error(e);
                }

                return runTask(task, false);
            });
        }
    }

    /**
     * Starts the execution of the given task.
     *
     * @param task the task to execute
     * @param propagateStartExceptions if true, an inactive owner throws an exception instead of returning a failed future
     * @return future to signal execution complete
     */
    public Future<Void> runTask(@Nonnull InternalTask task, boolean propagateStartExceptions) {
        GUID taskID = task.getTaskID();
        TaskDefinition taskModel = task.getModel();
        String taskName = taskModel.getName();
        CompletableFuture<Void> executionFuture;

        try (ThreadUtils.Semaphore s = ThreadUtils.getSemaphore(taskID)) {
            synchronized (s) {
                //only one execution at a time
                if (task.isRunning()) {
                    TaskPlannerServerPlugin.LOGGER.info(String.format("Attempted to start %s but is already running", taskName));

                    return task.getExecutionFuture();
                }
                // registerExecution refuses a task already executed in the current execution
                // chain. Such a start returns the last future, or an already completed one,
                // instead of running again.
                if (!ExecutionLoopCheck.registerExecution(taskID)) {
                    //task was started in the same executions graph
                    TaskPlannerServerPlugin.LOGGER.warn(String.format("[LoopCheck] Attempted to start %s but was already executed in this sequence", taskName));
                    CompletableFuture<Void> future = task.getExecutionFuture();
                    if (future == null) {
                        future = new CompletableFuture<>();
                        future.complete(null);
                    }
                    return future;
                }
                if (!isOwnerActive(task.getOwnerId())) {
                    //do not start task if owner was deactivated
                    TaskPlannerServerPlugin.LOGGER.warn(String.format("Attempted to start %s but the account of the owner is not active", taskName));
                    IllegalStateException ex = new IllegalStateException(String.format("The owner of the task %s has been deactivated", taskName));
                    if (propagateStartExceptions) {
                        throw ex;
                    }
                    CompletableFuture<Void> future = new CompletableFuture<>();
                    future.completeExceptionally(ex);
                    return future;
                }
                // A missing permission still produces a recorded execution with an error. The
                // returned future fails with AccessDeniedException; it does not throw, whatever
                // propagateStartExceptions says.
                if (!hasTaskPlannerPermission(task.getOwnerId())) {
                    TaskPlannerServerPlugin.LOGGER.error(String.format("Attempted to start %s but owner has no taskplanner permission", taskName));
                    startTask(task);
                    task.getExecutionInformation().getErrors().add(TaskPlannerServerPlugin.MSG.getMsg("error.execution.noPermission", task.getModel().getName(), getUserDisplayName(task.getOwnerId())));
                    finishTask(task);
                    saveUserTasks(task.getOwnerId());//Due to changed ExecutionInformation
                    CompletableFuture<Void> future = new CompletableFuture<>();
                    future.completeExceptionally(new AccessDeniedException("Owner must have takplanner permission. OwnerID=" + task.getOwnerId()));

                    return future;
                }

                TaskPlannerServerPlugin.LOGGER.info(String.format("Start Execution of task %s", taskName));
                startTask(task);

                TaskExecutor taskExecutor = new TaskExecutor();
                executionFuture = taskExecutor
                        .execute(taskModel, task.getExecutionInformation(), task.getOwnerId(), taskID, eventType -> fireEvent(new TaskEvent(eventType, taskID)));
                // finishTask runs under the task's semaphore on whichever thread completes the
                // future. The save happens outside the semaphore.
                executionFuture.whenComplete((r, ex) -> {
                    try (ThreadUtils.Semaphore s2 = ThreadUtils.getSemaphore(taskID)) {
                        synchronized (s2) {
                            TaskPlannerServerPlugin.LOGGER.info(String.format("Execution of task %s finished", taskName));
                            finishTask(task);
                        }
                    }
                    saveUserTasks(task.getOwnerId());
                });
                // The future is stored while the semaphore is still held, so a concurrent runTask
                // on this task sees it as running and gets this future.
                task.setExecutionFuture(executionFuture);
            }
        }
        // Saves once the execution has started, so the running state is persisted. The
        // whenComplete handler saves again after finishTask. If the process ends between the two
        // saves, loadTasks later finds the unfinished record and resets it.
        saveUserTasks(task.getOwnerId());
        return executionFuture;
    }

    private void finishTask(InternalTask task) {
        task.finish();
        fireEvent(new TaskEvent(TaskEvent.TaskEventType.EXECUTION_ENDED, task.getTaskID()));
    }

    private void startTask(InternalTask task) {
        task.start();
        fireEvent(new TaskEvent(TaskEvent.TaskEventType.EXECUTION_STARTED, task.getTaskID()));
    }

    private boolean hasTaskPlannerPermission(GUID ownerId) {
        //control that the task owner has permissions for "Task Planner"
        try (UserAccountScope scope = UserAccountScope.create(ownerId)) {
            return SystemPermissionChecker.checkAccess(TaskPlanner.PERMISSION_TASKPLANNER);
        }
    }

    private boolean isOwnerActive(GUID ownerId) {
        // A missing account counts as inactive.
        UserAccount account = UserManager.getInstance().getUserAccount(ownerId);
        return account != null && account.isActive();
    }

    /**
     * Deactivate the task and all of its triggers.
     *
     * @param taskID ID of the task
     */
    public void deactivateTask(GUID taskID) {
        ensureLoaded();
        try {
            lock.readLock().lock();
            deactivateTaskInternal(taskID, true);
        } finally {
            lock.readLock().unlock();
        }
    }

    private void deactivateTaskInternal(GUID taskID, boolean fireDeactivation) {
        try (ThreadUtils.Semaphore s = ThreadUtils.getSemaphore(taskID)) {
            synchronized (s) {
                InternalTask task = tasksById.get(taskID);
                if (task == null) {
                    throw new IllegalArgumentException("task does not exist, taskID =  " + taskID);
                }
                TaskDefinition taskModel = task.getModel();
                // Deactivating an inactive task is a no-op. The flag is cleared only after all
                // triggers are deactivated.
                if (!taskModel.isActivated()) {
                    return;
                }
                Map<TriggerDefinition, Trigger> triggers = triggersByTaskId.get(taskID);
                for (Trigger trigger : triggers.values()) {
                    trigger.deactivate();
                }
                taskModel.setActivated(false);

                // Only the public path fires an event and saves. Internal callers such as
                // removeTask and applyTaskModel save on their own.
                if (fireDeactivation) {
                    fireEvent(new TaskEvent(TaskEvent.TaskEventType.DEACTIVATED, taskID));
                    //Changes to taskmodel
                    saveUserTasks(task.getOwnerId());
                }
            }
        }
    }

    /**
     * Instantiates all triggers with given {@code triggerDefs}.
     *
     * @param triggerDefs {@link List} of the {@link TriggerDefinition}s to instantiate.
     * @param taskID used as reference for {@link TriggerFactory#createFrom(TriggerDefinition, GUID)}
     * @return a {@link Map} with the triggers are instantiated from given {@code triggerDefs} and which are mapped to
     *         corresponding triggerDef.
     */
    private Map<TriggerDefinition, Trigger> createTriggers(List<TriggerDefinition> triggerDefs, GUID taskID) {
        ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
        Map<TriggerDefinition, Trigger> triggers = new HashMap<>();
        // A definition whose factory is missing, throws, or returns null is logged and left out.
        // The returned map can therefore have fewer entries than triggerDefs.
        for (TriggerDefinition triggerDef : triggerDefs) {
            try {
                TriggerFactory triggerFactory = (TriggerFactory)serverPluginManager.getSingleInstanceByName(TriggerFactory.class, triggerDef.getExtensionName(), false);
                Trigger instantiatedTrigger = triggerFactory.createFrom(triggerDef, taskID);
                if (instantiatedTrigger == null) {
                    TaskPlannerServerPlugin.LOGGER.error(String.format("Trigger returned from TriggerFactory %s was null!", triggerDef.getExtensionName()));
                    continue;
                }
                triggers.put(triggerDef, instantiatedTrigger);
            } catch (IllegalStateException e) {
                TaskPlannerServerPlugin.LOGGER.error(String.format("No TriggerFactory %s can be found!", triggerDef.getExtensionName()));
                TaskPlannerServerPlugin.LOGGER.error(e);
            } catch (Exception e) {
                TaskPlannerServerPlugin.LOGGER.error(String.format("TriggerFactory %s threw exception: Trigger cannot be activated", triggerDef.getExtensionName()));
                TaskPlannerServerPlugin.LOGGER.error(e);
            }
        }
        return triggers;
    }

    /**
     * Cancels the running execution of the given task.
     *
     * @param taskID ID of the task
     * @param waitForCancelation if true, waits until the execution has ended
     */
    public void cancelTask(GUID taskID, boolean waitForCancelation) {
        InternalTask task;
        ensureLoaded();

        try {
            lock.readLock().lock();
            task = tasksById.get(taskID);
            if (task == null) {
                TaskPlannerServerPlugin.LOGGER
                        .debug(String.format("Cannot cancel task %s because does not exist", taskID.toString()));
                return;
            }
        } finally {
            lock.readLock().unlock();
        }

        // The future is read outside the lock. It may belong to a finished execution, in which
        // case cancel has no effect.
        CompletableFuture<Void> f = task.getExecutionFuture();
        if (f == null) {
            TaskPlannerServerPlugin.LOGGER
                    .debug(String.format("Cannot cancel task %s because it is not running", taskID.toString()));
            return;
        }
        f.cancel(true);
        if (waitForCancelation) {
            try {
                // After cancel, get() throws CancellationException when the cancellation took
                // effect. It is ignored, because the wait only has to outlast the execution.
                f.get();
            } catch (Exception e) {
                //never mind as it was cancelled
            }
        }
    }

    /**
     * Lists the tasks of the given user.
     *
     * @param userAccountId ID of the user
     * @return short descriptions of the user's tasks or an empty list
     */
    public List<TaskShortDescription> listUserTasks(GUID userAccountId) {
        ensureLoaded();
        try {
            lock.readLock().lock();
            List<InternalTask> userTasks = tasksByOwner.get(userAccountId);
            if (userTasks == null) {
                return new ArrayList<>(0);
            }
            return userTasks.stream().map(t -> TaskShortDescription.from(t)).collect(Collectors.toList());
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Lists the tasks of all users.
     *
     * @return short descriptions of all tasks
     */
    public List<TaskShortDescription> listAllTasks() {
        ensureLoaded();
        try {
            lock.readLock().lock();
            return tasksById.values().stream().map(t -> TaskShortDescription.from(t)).collect(Collectors.toList());
        } finally {
            lock.readLock().unlock();
        }
    }

    // endregion

    // region UserEventListener

    /**
     * {@inheritDoc}
     */
    @Override
    public void userAccountCreated(UserAccount userAccount) {
        //do nothing with new user
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void userAccountUpdated(UserAccount userAccountBefore, UserAccount userAccountAfter) {
        //do nothing on update user
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void userAccountDeactivated(UserAccount userAccount) {
        //Deactivate active tasks for this user
        ensureLoaded();
        try {
            lock.readLock().lock();
            final GUID userAccountId = userAccount.getID();
            List<InternalTask> userTasks = tasksByOwner.get(userAccountId);
            if (userTasks == null) {
                return;
            }
            // Triggers are stopped, but the model keeps its activated flag. userAccountReactivated
            // uses that flag to restart exactly these tasks.
            for (InternalTask task : userTasks) {
                if (task.getModel().isActivated()) {
                    try (ThreadUtils.Semaphore s = ThreadUtils.getSemaphore(task.getTaskID())) {
                        synchronized (s) {
                            Map<TriggerDefinition, Trigger> triggers = triggersByTaskId.get(task.getTaskID());
                            for (Trigger trigger : triggers.values()) {
                                trigger.deactivate();
                            }
                        }
                    }
                }
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void userAccountReactivated(UserAccount userAccount) {
        //Reactivate deactivated tasks for this user
        ensureLoaded();
        try {
            lock.readLock().lock();
            final GUID userAccountId = userAccount.getID();
            List<InternalTask> userTasks = tasksByOwner.get(userAccountId);
            if (userTasks == null) {
                return;
            }
            for (InternalTask task : userTasks) {
                if (task.getModel().isActivated()) {
                    try (ThreadUtils.Semaphore s = ThreadUtils.getSemaphore(task.getTaskID())) {
                        synchronized (s) {
                            // activateTriggers checks isOwnerActive, so this only has an effect
                            // once the account reports itself active again.
                            activateTriggers(task.getTaskID(), triggersByTaskId.get(task.getTaskID()));
                        }
                    }
                }
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void userAccountBeforeDeleted(UserAccount userAccount) {
        ensureLoaded();
        GUID userAccountId = userAccount.getID();
        List<InternalTask> userTasks = tasksByOwner.get(userAccountId);
        if (userTasks == null) {
            return;
        }
        try {
            lock.readLock().lock();
            // deactivateTaskInternal runs before the task is removed from tasksById, because it
            // throws for an unknown ID. The tasks are removed from memory here without calling
            // saveUserTasks.
            for (InternalTask task : userTasks) {
                GUID taskID = task.getTaskID();
                try (ThreadUtils.Semaphore s = ThreadUtils.getSemaphore(taskID)) {
                    synchronized (s) {
                        deactivateTaskInternal(taskID, false);
                        tasksById.remove(taskID);
                        triggersByTaskId.remove(taskID);
                        fireEvent(new TaskEvent(TaskEvent.TaskEventType.REMOVED, taskID));
                    }
                }
            }
            tasksByOwner.remove(userAccountId);
            TaskPlannerServerPlugin.LOGGER.info(String.format("Tasks of user '%s' were removed "
                    + "because the account was deleted by user '%s'",
                    userAccount.getDisplayName(), getUserName()));
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void userAccountDeleted(UserAccount userAccount) {
        //nothing: all tasks have already been removed in the method userAccountBeforeDeleted()
    }

    /**
     * Enables the activation of triggers and activates the triggers of all activated tasks.
     */
    public void enableActivation() {
        awaitLoaded();

        try {
            lock.writeLock().lock();
            // The flag must be set before the loop because activateTriggers returns immediately
            // while it is false. The write lock keeps adds and updates from interleaving with this
            // pass.
            activationEnabled = true;
            for (Map.Entry<GUID, Map<TriggerDefinition, Trigger>> entry : triggersByTaskId.entrySet()) {
                // Every key in triggersByTaskId also has a task in tasksById, because both maps
                // are always filled and cleared together.
                if (tasksById.get(entry.getKey()).getModel().isActivated()) {
                    activateTriggers(entry.getKey(), entry.getValue());
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    // endregion

}
