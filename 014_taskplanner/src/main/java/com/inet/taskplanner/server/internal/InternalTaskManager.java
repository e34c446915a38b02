/*
 * Keeps the task planner's state in memory (tasks by id and by owner, each task's live triggers
 * and its running executions) and stores each owner's task list as JSON in that user's binary
 * data. A lazily created singleton loads every user's tasks on first use through ensureLoaded.
 * Public methods then add, update, remove, activate, deactivate, run and cancel tasks while
 * holding a read-write lock together with a per-owner named semaphore. Each change is written back
 * by persistUserTasks, which also calls TaskNodeSynchronizer.sendNodeEvent, and is announced to
 * listeners on a shared event dispatcher. The user-account callbacks stop or restart triggers when
 * an account is deactivated, reactivated or about to be deleted.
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
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.event.TaskEvent;
import com.inet.taskplanner.server.api.event.TaskEvent.TaskEventType;
import com.inet.taskplanner.server.api.event.TaskEventListener;
import com.inet.taskplanner.server.api.history.ExecutionHistory;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.internalapi.TaskShortDescription;
import com.inet.thread.EventDispatcher;
import com.inet.thread.SessionLocal;
import com.inet.thread.ThreadUtils;
import com.inet.thread.ThreadUtils.Semaphore;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Internal Implementation of the TaskPlanner <br>
 * Holds all internal information about the TaskPlanner. Persists the TaskPlanner setup per user using the
 * BinaryData of the User.
 */
public class InternalTaskManager implements UserEventListener
{

    /**
     * The singleton. getInstance creates it and reset clears it, so the next getInstance builds a
     * new manager, which registers a new TaskNodeSynchronizer and starts with loaded set to false.
     */
    private static InternalTaskManager instance;

    /**
     * Creates the singleton on the first call, but only while the plugin manager reports state
     * INIT. In any other state it throws IllegalStateException and leaves instance null, so a
     * later call can try again. The method is synchronized on the class, so two threads cannot
     * create two instances.
     */
    public static synchronized InternalTaskManager getInstance()
    {
        if( instance == null )
        {
            ServerPluginManager.ServerPluginManagerState state = ServerPluginManager.getInstance().getState();
            if( state != ServerPluginManager.ServerPluginManagerState.INIT )
            {
                throw new IllegalStateException(
                                                 String.format( "TaskPlanner can only be used when Server is initialized. Please wait for server initialization. Current State is %s",
                                                                state ) );
            }
            instance = new InternalTaskManager();
        }
        return instance;
    }

    /**
     * Reset internal state of the InternalTaskManager: all triggers are deactivated, the tasks, triggers and event
     * listeners are cleared and the singleton instance is dropped.
     */
    public void reset()
    {
        try
        {
            lock.writeLock().lock();
            // Triggers are stopped before the maps are cleared, because once triggersByTaskId is
            // empty nothing refers to the live triggers any more and they could not be stopped.
            deactivateAllTriggers();
            tasksById.clear();
            triggersByTaskId.clear();
            eventListeners.clear();
        }
        finally
        {
            lock.writeLock().unlock();
        }
        // After this the old object is no longer reachable through getInstance. Its replacement
        // must load again, because its loaded flag starts out false.
        instance = null;
    }

    /**
     * Reload Tasks from persistent store.
     */
    public void reloadAll()
    {
        // Unlike ensureLoaded, this always runs a full load, clearing and rebuilding every
        // in-memory task and trigger, even if a load already happened.
        loadAll();
    }

    /**
     * All tasks in the datastorage will be loaded.
     * 
     * This method is thread safe, from the first call on.
     */
    public void ensureLoaded()
    {
        // Exactly one caller wins the check-and-set of loaded inside initLock and performs the
        // load. Callers that arrive later return at once, but the read lock they take next blocks
        // until the winner releases the write lock, so they never see a half-loaded state.
        boolean doLoad = false;
        try
        {
            synchronized( initLock )
            {
                // A caller that loses the race returns without waiting here. It waits instead when
                // it acquires the read lock, which cannot happen while the loading thread holds
                // the write lock.
                if( loaded == true )
                {
                    return;
                }
                // The write lock is taken before initLock is released, so no reader can get in
                // between marking loaded as true and the start of the load.
                lock.writeLock().lock();
                doLoad = true;
                loaded = true;
            }
            if( doLoad )
            {
                // loadAll takes the same write lock a second time. ReentrantReadWriteLock counts
                // holds, so loadAll's own unlock leaves this outer hold in place until the finally
                // block below releases it.
                loadAll();
            }
        }
        finally
        {
            // doLoad becomes true only after the write lock was acquired, so only the loading
            // thread unlocks it here.
            if( doLoad )
            {
                lock.writeLock().unlock();
            }
        }
    }

    /**
     * Rebuilds all in-memory task state from every user who has data under userTasksKey. loaded is
     * set first, so a direct call through reloadAll also stops a later ensureLoaded from loading a
     * second time.
     */
    private void loadAll()
    {

        try
        {
            synchronized( initLock )
            {
                loaded = true;
            }
            // Taken outside initLock, as a caller that holds the read lock may wait for initLock
            // in ensureLoaded.
            lock.writeLock().lock();
            TaskPlannerServerPlugin.LOGGER.info( "Load Taskplanner Tasks" );
            // The running triggers are stopped while triggersByTaskId still holds them; the clears
            // that follow would otherwise lose those references.
            deactivateAllTriggers();
            tasksById.clear();
            tasksByOwner.clear();
            triggersByTaskId.clear();
            // Only users who have stored data under userTasksKey are visited, so users without any
            // tasks cost nothing here.
            Iterator<GUID> it = UserManager.getInstance().getIteratorOverUserAccountIDs( userTasksKey );
            while( it.hasNext() )
            {
                loadUserTasks( it.next() );
            }
        }
        catch( IllegalStateException e )
        {
            // An IllegalStateException is logged and the load stops. The finally block still marks
            // the initial load as done and releases the lock, and the tasks of any users loaded
            // before the failure stay registered.
            TaskPlannerServerPlugin.LOGGER.error( e );
            return;
        }
        finally
        {
            // This is set in finally. From now on loadUserTasks no longer rewrites unfinished
            // executions, even if this first load failed partway through.
            initialLoadDone = true;
            lock.writeLock().unlock();
        }
    }

    @SuppressWarnings( "unchecked")
    private void loadUserTasks( GUID userId )
    {
        List<InternalTask> tasks;
        try (InputStream is = UserManager.getInstance().getBinaryData( userId, userTasksKey );)
        {
            if( is == null )
            {
                return;
            }

            Map<String, Object> parameter = new HashMap();
            // The stream is read through EncodedReader and deserialized as a List of InternalTask
            // by means of the parameterized type.
            tasks = new Json().fromJson( new EncodedReader( is ),
                                         new JsonParameterizedType( List.class,
                                                                    InternalTask.class ), parameter, null );
        }
        catch( JsonException | IOException e )
        {
            TaskPlannerServerPlugin.LOGGER.error( new IllegalStateException(
                                                                             String.format( "Tasks of user %s will not be initialized because persisted data could not be deserialized.",
                                                                                            userId ),
                                                                             e ) );
            return;
        }
        if( tasks == null || tasks.isEmpty() )
        {
            return;
        }
        CopyOnWriteArrayList<InternalTask> l = new CopyOnWriteArrayList<>();
        for( InternalTask t : tasks )
        {
            List<ExecutionInformationImpl> infos = t.getExecutionHistory().getLastExecutions();
            // Until the initial load has finished, any persisted execution with finish time 0 is
            // set to -1. hasReachedParallelLimit counts finish time 0 as running, so without this,
            // stale entries would count against the limit of 100. Later reloads keep the values as
            // stored.
            if( !initialLoadDone && infos.size() > 0 )
            {
                for( ExecutionInformationImpl e : infos )
                {
                    if( e.getExecutionFinishTime() == 0 )
                    {
                        e.setExecutionFinishTime( -1 );
                    }
                }
            }
            // The owner is always set to the user whose data the task was read from, so an ownerId
            // stored in the JSON cannot place the task in another user's list or under another
            // user's semaphore.
            if( t.getOwnerId() == null || !t.getOwnerId().equals( userId ) )
            {
                t.setOwnerId( userId );
            }
            GUID taskId = t.getTaskID();
            // One trigger object is built per definition. Definitions whose factory is missing or
            // fails are logged and left out of the map (see createTriggers).
            Map<TriggerDefinition, Trigger> triggerList = createTriggers( t.getModel().getTriggers(), taskId );
            tasksById.put( taskId, t );
            triggersByTaskId.put( taskId, triggerList );
            l.add( t );
            // The same list object is put for every task of this user. This replaces any earlier
            // list, so the owner's list always reflects exactly what was read.
            tasksByOwner.put( t.getOwnerId(), l );
            // Activation here still passes through activateTriggers' gates. During the first load
            // triggersEnabled is still false, so the triggers actually start only when
            // enableTriggers runs. The ensureLoaded call inside activateTriggers returns at once
            // because loaded was set before loading began.
            if( t.getModel().isActivated() )
            {
                activateTriggers( taskId, triggerList );
            }
        }
    }

    /**
     * Reloads all tasks of a user from the persisted data and fires events for the added, modified and removed
     * tasks. See the {@link #ensureLoaded()} method, which does the initial load.
     * 
     * @param userId the user whose tasks are reloaded
     */
    void refreshUserTasks( GUID userId )
    {
        // Stops and unregisters the user's current tasks, reloads them from the stored data and
        // compares task ids. For example, old {A,B} and reloaded {B,C} fire MODIFIED for B, ADDED
        // for C and REMOVED for A. The write lock keeps all readers out while the maps are
        // rebuilt.
        try
        {
            lock.writeLock().lock();
            // The owner's semaphore is also held, and synchronized on, so this work does not
            // interleave with another thread that serializes on the same owner.
            try (Semaphore semaphore = getUserSemaphore( userId );)
            {
                synchronized( semaphore )
                {
                    Set<GUID> oldTasks = new HashSet<GUID>();
                    List<InternalTask> list = tasksByOwner.remove( userId );
                    if( list != null )
                    {
                        for( InternalTask task : list )
                        {
                            GUID taskID = task.getTaskID();
                            oldTasks.add( taskID );
                            // The old trigger map is removed and each trigger deactivated before
                            // reloading. Otherwise the old trigger objects would keep firing next
                            // to the new ones that loadUserTasks creates.
                            Map<TriggerDefinition, Trigger> old = triggersByTaskId.remove( taskID );
                            if( old != null )
                            {
                                for( Trigger trigger : old.values() )
                                {
                                    trigger.deactivate();
                                }
                            }
                            tasksById.remove( taskID );
                        }
                    }
                    loadUserTasks( userId );
                    list = tasksByOwner.get( userId );
                    if( list != null )
                    {
                        for( InternalTask task : list )
                        {
                            GUID taskID = task.getTaskID();
                            // A task present both before and after the reload counts as MODIFIED
                            // even when its stored data did not change. oldTasks.remove also takes
                            // it out of the set of removed tasks.
                            TaskEventType type = oldTasks.remove( taskID ) ? TaskEventType.MODIFIED : TaskEventType.ADDED;
                            fireEvent( new TaskEvent( type, taskID ) );
                        }
                    }

                    // The ids left over existed before the reload but are missing from the stored
                    // data now.
                    for( GUID oldTask : oldTasks )
                    {
                        fireEvent( new TaskEvent( TaskEventType.REMOVED, oldTask ) );
                    }
                }
            }
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    /**
     * The key under which each user's task list is stored. loadAll also uses it to enumerate the
     * users who have tasks.
     */
    public static final BinaryDataKey userTasksKey = new BinaryDataKey( "taskplannerusertasks", false );

    /**
     * Serializes the owner's current task list and stores it as that user's binary data, or
     * deletes the data when the owner has no list. The other cluster nodes are then told through
     * TaskNodeSynchronizer. Callers usually already hold the read lock and the owner's semaphore;
     * both are reentrant here.
     */
    private void persistUserTasks( GUID userId )
    {
        // Without this, a write before the initial load would find no list for the owner and
        // delete that user's stored tasks through the branch below.
        ensureLoaded();
        try
        {
            lock.readLock().lock();
            List<InternalTask> list = tasksByOwner.get( userId );
            if( list == null )
            {
                // removeTask drops an owner's list when its last task is removed, so this branch
                // deletes the stored data instead of writing an empty array.
                UserManager.getInstance().deleteBinaryData( userId, userTasksKey );
            }
            else
            {
                try (Semaphore semaphore = getUserSemaphore( userId );)
                {
                    synchronized( semaphore )
                    {
                        FastByteArrayOutputStream fb = new FastByteArrayOutputStream();
                        Appendable writer;
                        // The kind of writer depends on ServerPluginManager.DEBUG. In debug mode
                        // the JSON is written through a UTF8StreamWriter, otherwise through an
                        // EncodedWriter.
                        if( ServerPluginManager.DEBUG )
                        {
                            writer = new UTF8StreamWriter( fb );
                        }
                        else
                        {
                            writer = new EncodedWriter( fb );
                        }
                        new Json().toJson( list, writer );
                        // The output is buffered in full so that its exact length can be passed to
                        // storeBinaryData.
                        byte[] data = fb.toByteArray();
                        FastByteArrayInputStream fbis = new FastByteArrayInputStream( data );
                        UserManager.getInstance().storeBinaryData( userId, userTasksKey, fbis, data.length );
                    }
                }
            }
        }
        catch( IOException e )
        {
            // An IOException is only logged. The finally block still releases the read lock, and
            // the node event below is still sent.
            TaskPlannerServerPlugin.LOGGER.error( e );
        }
        finally
        {
            lock.readLock().unlock();
        }
        // The node event is sent after the lock is released, on the delete path as well as the
        // store path.
        TaskNodeSynchronizer.sendNodeEvent( userId );
    }

    /**
     * Stops every trigger of every registered task. It neither calls clearState nor changes any
     * task's activated flag.
     */
    private void deactivateAllTriggers()
    {
        for( Map<TriggerDefinition, Trigger> map : triggersByTaskId.values() )
        {
            for( Trigger trigger : map.values() )
            {
                trigger.deactivate();
            }
        }
    }

    /**
     * Copy-on-write, so fireEvent can iterate on the dispatcher thread while other threads
     * register or unregister listeners.
     */
    private CopyOnWriteArraySet<TaskEventListener> eventListeners = new CopyOnWriteArraySet<>();

    /**
     * Main index of registered tasks. Its keys match those of triggersByTaskId, and every task in
     * it also appears in its owner's list in tasksByOwner.
     */
    private ConcurrentMap<GUID, InternalTask> tasksById = new ConcurrentHashMap<GUID, InternalTask>();

    /**
     * For each task, maps each trigger definition to its live trigger. modifyTask finds unchanged
     * triggers by equality of TriggerDefinition keys.
     */
    private ConcurrentMap<GUID, Map<TriggerDefinition, Trigger>> triggersByTaskId = new ConcurrentHashMap<>();

    /**
     * For each owner, that owner's tasks. removeTask removes an owner's list once it becomes
     * empty, which persistUserTasks turns into deleting the stored data.
     */
    private ConcurrentMap<GUID, CopyOnWriteArrayList<InternalTask>> tasksByOwner = new ConcurrentHashMap<>();

    /**
     * In-memory trackers of running executions per task. startExecution adds to it and
     * finishExecution removes from it, dropping the list when it becomes empty. persistUserTasks
     * does not write it.
     */
    private ConcurrentMap<GUID, List<ExecutionTracker>> executionsByTaskId = new ConcurrentHashMap<>();

    /**
     * Events are fired in this thread.
     */
    private static final EventDispatcher<?> eventDispatcher = new EventDispatcher();

    /**
     * Read and written only while holding initLock. Once true, ensureLoaded returns without
     * loading.
     */
    private boolean loaded;

    /**
     * Monitor that guards the loaded flag in ensureLoaded and loadAll.
     */
    private final Object initLock = new Object();

    /**
     * Stays false until enableTriggers runs. While false, activateTriggers starts nothing, so
     * loading or activating tasks only sets their flags.
     */
    private boolean triggersEnabled;

    /**
     * Single-task operations take the read lock and serialize among themselves on the owner's
     * semaphore. Full and per-user reloads take the write lock to exclude all of them.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * False until the first loadAll finishes, successfully or not. loadUserTasks reads it to
     * decide whether unfinished executions are rewritten.
     */
    private boolean initialLoadDone;

    /**
     * Package-private. getInstance is the public way to get a manager. Each new manager registers
     * its own TaskNodeSynchronizer with Persistence.
     */
    InternalTaskManager()
    {
        Persistence.getInstance().registerListener( new TaskNodeSynchronizer() );
    }

    /**
     * Register a TaskEventListener. The Listener will be notified for every new TaskEvent
     * 
     * @param listener which needs to be registered
     * 
     */
    public void registerEventListener( @Nonnull TaskEventListener listener )
    {
        // A null listener is rejected with IllegalArgumentException. Adding the same listener
        // twice has no effect, because the listeners are kept in a set.
        if( listener == null )
        {
            throw new IllegalArgumentException( "task event listener must not be null" );
        }
        eventListeners.add( listener );
    }

    /**
     * Unregister a TaskEventListener
     * 
     * @param listener to be unregistered
     * 
     */
    public void unregisterEventListener( @Nonnull TaskEventListener listener )
    {
        if( listener == null )
        {
            throw new IllegalArgumentException( "task event listener must not be null" );
        }
        eventListeners.remove( listener );
    }

    /**
     * Fire a TaskEvent to all registered TaskEventListeners
     * 
     * @param event to be fired
     */
    private void fireEvent( TaskEvent event )
    {
        // Listeners are notified on the shared event dispatcher, not on the calling thread, so
        // events arrive asynchronously. An exception from one listener is logged and does not stop
        // the others. SessionLocal.allRemoveThreadFromSession runs after each listener, even one
        // that threw.
        Runnable eventDispatch = () -> eventListeners
                        .forEach( l -> {
                            try
                            {
                                l.notify( event );
                            }
                            catch( Exception t )
                            {
                                TaskPlannerServerPlugin.LOGGER.error( t );
                            }
                            finally
                            {
                                SessionLocal.allRemoveThreadFromSession();
                            }
                        } );
        eventDispatcher.dispatchEvent( eventDispatch );
    }

    /**
     * returns the task specified by the given task id, or null if it does not exist
     * 
     * @param taskId the id of the task
     * @return the task or null
     */
    public InternalTask getTask( @Nonnull GUID taskId )
    {
        // A null id is rejected. For an unknown id the result is null.
        if( taskId == null )
        {
            throw new IllegalArgumentException( "taskID cannot be null!" );
        }
        // ensureLoaded runs before the read lock is taken. The read lock then waits for any load
        // or reload in progress.
        ensureLoaded();
        try
        {
            lock.readLock().lock();
            return tasksById.get( taskId );
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * Builds a snapshot: the task's stored history is copied into a new ExecutionHistoryImpl, and
     * the trackers of its running executions are laid over it through updateExecution. The
     * returned view reads running state, state properties, owner and last-modified live from the
     * task, but its history stays a snapshot. For an unknown task it returns null.
     */
    public TaskExecution getTaskExecution( GUID taskId )
    {
        InternalTask task = getTask( taskId );
        if( task == null )
        {
            return null;
        }
        ExecutionHistoryImpl hist = new ExecutionHistoryImpl();
        for( ExecutionInformationImpl i : task.getExecutionHistory().getLastExecutions() )
        {
            hist.addExecution( i );
        }
        // Start and finish of executions change the tracker list under this same owner semaphore,
        // so the list cannot change while it is read here.
        try (Semaphore semaphore = getTaskSemaphore( task );)
        {
            synchronized( semaphore )
            {
                List<ExecutionTracker> list = executionsByTaskId.get( task.getTaskID() );
                if( list != null )
                {
                    for( ExecutionTracker t : list )
                    {
                        hist.updateExecution( t.toExecutionInformation() );
                    }
                }
            }
        }
        return new TaskExecution()
        {

            @Override
            public boolean isRunning()
            {
                return task.isRunning();
            }

            @Override
            public GUID getTaskID()
            {
                return taskId;
            }

            @Override
            public Map<String, String> getStateProperties()
            {
                return task.getStateProperties();
            }

            @Override
            public GUID getOwnerId()
            {
                return task.getOwnerId();
            }

            @Override
            public long getLastModified()
            {
                return task.getLastModified();
            }

            @Override
            public ExecutionHistory getExecutionHistory()
            {
                return hist;
            }
        };

    }

    /**
     * Returns a copy of all currently registered task IDs of the given user
     * 
     * @param userAccountId the user
     * @return ids of all registered tasks
     */
    public List<GUID> getUserTaskIDs( GUID userAccountId )
    {
        // A null or unknown user gives an empty list rather than null.
        ensureLoaded();
        try
        {
            lock.readLock().lock();
            if( userAccountId != null )
            {
                List<InternalTask> l = tasksByOwner.get( userAccountId );
                if( l != null )
                {
                    // A new list is built on each call, so callers cannot change the owner's list
                    // through it.
                    return l.stream().map( InternalTask::getTaskID ).collect( Collectors.toList() );
                }
            }
            return new ArrayList<>( 0 );
        }
        finally
        {
            lock.readLock().unlock();
        }

    }

    /**
     * Returns a copy of all currently registered task IDs
     * 
     * @return ids of all registered tasks
     */
    public List<GUID> getAllTaskIDs()
    {
        // The result covers every owner's tasks and is a new list on each call.
        ensureLoaded();
        try
        {
            lock.readLock().lock();
            return tasksById.values().stream()
                            .map( InternalTask::getTaskID )
                            .collect( Collectors.toList() );
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * Executes the task on demand
     * 
     * @param task The {@link TaskDefinition} with all actions to be executed
     * @param executionUser The user that triggered the execution
     * @return a CompletableFuture to track and influence the execution
     */
    public CompletableFuture<Void> executeTask( TaskDefinition task, GUID executionUser )
    {
        // Runs a definition once without registering it as a task. The task id, notifier and
        // finish callback are null, and the tracker is never put into executionsByTaskId, so
        // cancelTaskExecution and isExecutionRunning do not see it. None of startTask's checks
        // (loop, owner active, permission, parallel limit) run here.
        if( task == null )
        {
            throw new IllegalArgumentException( "A null definition is not allowed to execute" );
        }

        ExecutionTracker tracker = new ExecutionTracker();
        TaskSubmitter submitter = new TaskSubmitter();
        return submitter.submitTask( task, null, tracker, executionUser, null, null, null );
    }

    /**
     * Adds a given task to the InternalTaskManager. Creates TaskInformation for the given task and a TaskID to the task
     * 
     * @param task the {@link TaskDefinition} that is added
     * @param ownerId the owner of the task
     * @return GUID the created task id
     */
    public GUID addTask( TaskDefinition task, GUID ownerId )
    {
        // Both a null task and a null owner are rejected before loading. The read lock is enough
        // here because createTask serializes on the owner's semaphore.
        if( task == null )
        {
            throw new IllegalArgumentException( "Given task cannot be null!" );
        }
        if( ownerId == null )
        {
            throw new IllegalArgumentException( "Given ownerId cannot be null!" );
        }
        ensureLoaded();
        try
        {
            lock.readLock().lock();
            return createTask( ownerId, task.copyTaskModel(), true );
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * Updates a given task in the InternalTaskManager
     * 
     * @param taskId the task to be updated
     * @param task the task containing the updated information
     */
    public void updateTask( GUID taskId, TaskDefinition task )
    {
        // An unknown taskId makes modifyTask throw IllegalArgumentException. The read lock is
        // enough because modifyTask serializes on the owner's semaphore.
        ensureLoaded();
        try
        {
            lock.readLock().lock();
            modifyTask( taskId, task.copyTaskModel(), true );
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /*
     * will lock task internally!
     */
    private GUID createTask( GUID ownerId, TaskDefinition definition, boolean fireEvent )
    {
        // A fresh id is generated, and a clash with a registered id is reported as
        // IllegalStateException rather than overwriting that task.
        GUID taskId = GUID.generateNew();
        if( tasksById.containsKey( taskId ) )
        {
            throw new IllegalStateException( "task already exists, taskID =  " + taskId );
        }
        // The triggers are built before the semaphore is taken. They do not start until activate
        // runs below.
        Map<TriggerDefinition, Trigger> triggerList = createTriggers( definition.getTriggers(), taskId );
        InternalTask internalTask = new InternalTask( taskId, ownerId, definition, System.currentTimeMillis() );
        try (Semaphore semaphore = getTaskSemaphore( internalTask );)
        {
            synchronized( semaphore )
            {
                CopyOnWriteArrayList<InternalTask> l = tasksByOwner.get( ownerId );
                if( l == null )
                {
                    l = new CopyOnWriteArrayList<>();
                    tasksByOwner.put( ownerId, l );
                }
                l.add( internalTask );
                tasksById.put( taskId, internalTask );
                triggersByTaskId.put( taskId, triggerList );

                // A new activated task has its triggers started here but fires only ADDED.
                // activate is told neither to persist nor to fire ACTIVATED.
                if( definition.isActivated() )
                {
                    // The flag ends up true again because activate sets it. Clearing it first is
                    // what makes activate start the triggers instead of returning early.
                    definition.setActivated( false ); // make sure that our method below triggers
                    activate( taskId, false ); // active state is persisted at the end of this method
                }
                // A single write covers both the new task and its activated flag.
                persistUserTasks( ownerId );
                if( fireEvent )
                {
                    fireEvent( new TaskEvent( TaskEventType.ADDED, taskId ) );
                }

                // The display names may be null when an account cannot be found. String.format
                // then prints "null".
                TaskPlannerServerPlugin.LOGGER.info(
                                                     String.format( "Task '%s:%s' was added by user '%s'",
                                                                    getUserDisplayName( ownerId ), definition.getName(),
                                                                    getCurrentUserDisplayName() ) );
                return taskId;
            }
        }
    }

    /**
     * Returns null for an unknown account instead of throwing, so the log lines above still work
     * for a missing owner.
     */
    private String getUserDisplayName( GUID ownerId )
    {
        UserAccount userAccount = UserManager.getInstance().getUserAccount( ownerId );
        if( userAccount == null )
        {
            return null;
        }
        return userAccount.getDisplayName();
    }

    private String getCurrentUserDisplayName()
    {
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        if( userAccount == null )
        {
            return null;
        }
        return userAccount.getDisplayName();
    }

    /*
     * will lock internalTask
     */
    private GUID modifyTask( GUID taskId, TaskDefinition newTask, boolean fire )
    {
        // Diffs the trigger definitions. For example, current [T1,T2] and new [T2,T3] stop and
        // remove T1 and create a trigger for T3, while T2 keeps its live trigger object. The
        // activation state is then moved by one of four cases. Returns the owner id.
        InternalTask internalTask = tasksById.get( taskId );
        if( internalTask == null )
        {
            throw new IllegalArgumentException( "task does not exist, taskID = " + taskId );
        }
        try (Semaphore semaphore = getTaskSemaphore( internalTask );)
        {
            synchronized( semaphore )
            {
                final TaskDefinition currentModel = internalTask.getModel();
                Map<TriggerDefinition, Trigger> triggers = triggersByTaskId.get( taskId );
                // Instance-initializer lists: removed definitions are current minus new, and added
                // definitions are new minus current, both compared through TriggerDefinition
                // equality.
                List<TriggerDefinition> oldTrigger = new ArrayList<TriggerDefinition>()
                {
                    {
                        addAll( currentModel.getTriggers() );
                        removeAll( newTask.getTriggers() );
                    };
                };
                List<TriggerDefinition> newTrigger = new ArrayList<TriggerDefinition>()
                {
                    {
                        addAll( newTask.getTriggers() );
                        removeAll( currentModel.getTriggers() );
                    };
                };
                for( TriggerDefinition tdef : oldTrigger )
                {
                    Trigger trigger = triggers.remove( tdef );
                    if( trigger != null )
                    {
                        // Triggers of an inactive task are not running, so they are only dropped
                        // from the map without calling clearState or deactivate.
                        if( currentModel.isActivated() )
                        {
                            trigger.clearState();
                            trigger.deactivate();
                        }
                    }
                }
                // New trigger objects are built only for the added definitions.
                Map<TriggerDefinition, Trigger> nTrigger = createTriggers( newTrigger, taskId );
                // The new model is set only after this block, because deactivate and activate
                // read the activated flag from the task's current model.
                if( currentModel.isActivated() && !newTask.isActivated() )
                {
                    // active -> deactive
                    deactivate( taskId, false ); // active state is persisted at the end of this method
                    // The new triggers are added only after deactivate has stopped the existing
                    // ones, so they are never started.
                    triggers.putAll( nTrigger );
                }
                else if( currentModel.isActivated() && newTask.isActivated() )
                {
                    // active -> active
                    triggers.putAll( nTrigger );
                    // Only the added triggers need to be started. The unchanged ones are still
                    // running.
                    activateTriggers( taskId, nTrigger );
                }
                else if( !currentModel.isActivated() && !newTask.isActivated() )
                {
                    // deactive -> deactive
                    triggers.putAll( nTrigger );
                }
                else if( !currentModel.isActivated() && newTask.isActivated() )
                {
                    // deactive -> active
                    triggers.putAll( nTrigger );
                    // activate still sees the old, deactivated model, so it marks it activated
                    // and activates every trigger in the map, the new ones included.
                    activate( taskId, false ); // active state is persisted at the end of this method
                }
                // activate and deactivate set the flag on the old model. The new model keeps its
                // own flag, and that flag is what gets persisted.
                internalTask.setModel( newTask );
                internalTask.setLastModified( System.currentTimeMillis() );
                persistUserTasks( internalTask.getOwnerId() );
                if( fire )
                {
                    fireEvent( new TaskEvent( TaskEventType.MODIFIED, taskId ) );
                }
                TaskPlannerServerPlugin.LOGGER.info(
                                                     String.format( "Task '%s:%s' was modified by user '%s'",
                                                                    getUserDisplayName( internalTask.getOwnerId() ),
                                                                    internalTask.getModel().getName(),
                                                                    getCurrentUserDisplayName() ) );
                // Nothing in this class reads the returned owner id.
                return internalTask.getOwnerId();
            }
        }
    }

    /**
     * removes a task based on given task id
     * 
     * @param taskId the id of the task to be removed
     */
    public void removeTask( GUID taskId )
    {
        // An unknown id is ignored silently. Triggers are stopped and cleared before the task
        // leaves the maps, the owner's list is shrunk, and then the list is persisted before
        // REMOVED is fired.
        ensureLoaded();
        try
        {
            lock.readLock().lock();
            InternalTask internalTask = tasksById.get( taskId );
            if( internalTask == null )
            {
                return;
            }
            try (Semaphore semaphore = getTaskSemaphore( internalTask );)
            {
                synchronized( semaphore )
                {
                    deactivate( taskId, false ); // active state is persisted at the end of this method
                    tasksById.remove( taskId );
                    triggersByTaskId.remove( taskId );
                    List<InternalTask> list = tasksByOwner.get( internalTask.getOwnerId() );
                    // Every registered task is in its owner's list, so the list exists here.
                    list.remove( internalTask );
                    if( list.isEmpty() )
                    {
                        // The empty list is removed so that the persist call below deletes the
                        // stored data.
                        tasksByOwner.remove( internalTask.getOwnerId() );
                    }
                    persistUserTasks( internalTask.getOwnerId() );
                    fireEvent( new TaskEvent( TaskEventType.REMOVED, taskId ) );
                    TaskPlannerServerPlugin.LOGGER.info(
                                                         String.format( "Task '%s:%s' was removed  by user '%s'",
                                                                        getUserDisplayName( internalTask.getOwnerId() ),
                                                                        internalTask.getModel().getName(),
                                                                        getCurrentUserDisplayName() ) );
                }
            }
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * activate a task. If the task is already active, nothing happens
     * 
     * @param taskId the id of the task to be executed
     */
    public void activateTask( GUID taskId )
    {
        // Activation persists the change and fires ACTIVATED. Calling this for a task that is
        // already active does nothing.
        ensureLoaded();
        try
        {
            lock.readLock().lock();
            activate( taskId, true );
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * Throws IllegalArgumentException with a localized message for an unknown id. If the task is
     * already activated, nothing happens: no persist and no event. The flag is set even when
     * activateTriggers' gates keep the triggers from starting; enableTriggers or a reactivation
     * starts them later.
     */
    private void activate( GUID taskId, boolean persistAndFireEvent )
    {
        final InternalTask ti = tasksById.get( taskId );
        if( ti == null )
        {
            throw new IllegalArgumentException( TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.task.notfound",
                                                                                    taskId ) );
        }
        try (Semaphore semaphore = getTaskSemaphore( ti );)
        {

            synchronized( semaphore )
            {
                TaskDefinition definition = ti.getModel();
                if( definition.isActivated() != true )
                {
                    definition.setActivated( true );
                    // The whole trigger map of the task is started, not only new entries.
                    activateTriggers( taskId, triggersByTaskId.get( taskId ) );
                    if( persistAndFireEvent )
                    {
                        persistUserTasks( ti.getOwnerId() );
                        fireEvent( new TaskEvent( TaskEventType.ACTIVATED, taskId ) );
                    }
                }
            }
        }
    }

    /*
     * Triggers are only activated if triggers are enabled, the server is neither in recovery mode nor vetoed and the
     * owner of the task is active.
     */
    private void activateTriggers( GUID taskId, Map<TriggerDefinition, Trigger> triggerList )
    {
        // Returns without starting anything in recovery mode, while vetoed, before enableTriggers,
        // or when the owner is inactive. Otherwise each trigger gets a callback that, on firing,
        // looks the task up again, checks that the trigger's factory is available under the
        // owner's scope, and then calls startTask. The value the trigger passes in is forwarded as
        // the transport properties.
        ensureLoaded();
        if( ConfigurationManager.isRecoveryMode() )
        {
            return;
        }
        if( VetoManager.getInstance().isCurrentlyVetoed() )
        {
            return;
        }

        if( !triggersEnabled )
        {
            return;
        }

        InternalTask internalTask = tasksById.get( taskId );
        // The task must be registered at this point; every caller has just put it into tasksById
        // or found it there.
        if( !isOwnerActive( internalTask.getOwnerId() ) )
        {
            return;
        }

        for( Entry<TriggerDefinition, Trigger> e : triggerList.entrySet() )
        {
            // The callback returns startTask's future, or null when the task is gone or the
            // factory is unavailable.
            e.getValue().activate( taskId, name -> {
                final InternalTask task;
                try
                {
                    // The callback runs whenever the trigger fires, outside this method's locks.
                    // Taking the read lock makes the lookup wait for any reload in progress.
                    lock.readLock().lock();
                    task = tasksById.get( taskId );
                }
                finally
                {
                    lock.readLock().unlock();
                }

                if( task == null )
                {
                    TaskPlannerServerPlugin.LOGGER.debug(
                                                          String.format( "Task %s was triggered, but is already removed",
                                                                         taskId ) );
                    return null;
                }

                String trigger = e.getKey().getExtensionName();
                ServerPluginManager pluginManager = ServerPluginManager.getInstance();
                // The factory is looked up again at firing time by the definition's extension
                // name.
                TriggerFactory factory = (TriggerFactory)pluginManager
                                                                                                    .getSingleInstanceByName( TriggerFactory.class, trigger,
                                                                                                                              false );

                try (Closeable scope = UserAccountScope.create( task.getOwnerId() ))
                {
                    if( !factory.isAvailable() )
                    {
                        try (Semaphore semaphore = getTaskSemaphore( task );)
                        {
                            synchronized( semaphore )
                            {
                                // An unavailable factory is recorded as an execution that starts
                                // and finishes with one error. This puts it in the history and
                                // fires EXECUTION_STARTED and EXECUTION_ENDED.
                                ExecutionTracker status = startExecution( task );
                                status.getErrors().add( TaskPlannerServerPlugin.MSG.getMsg( "error.execution.triggerNotAvailable",
                                                                                            task.getModel().getName(),
                                                                                            getUserDisplayName( task.getOwnerId() ),
                                                                                            trigger ) );
                                finishExecution( task, status );
                            }
                        }
                        return null;
                    }
                }
                catch( IOException _ex )
                {
                    // An IOException from closing the owner scope is only logged, and the task is
                    // still started below.
                    TaskPlannerServerPlugin.LOGGER.error( _ex );
                }
                // With direct set to false, startTask reports a refusal through the returned
                // future instead of throwing.
                return startTask( task, false, name );
            } );
        }
    }

    /*
     * Starts the execution of the given task, unless it was already executed in this sequence, the owner is not active,
     * the owner has no permission or the limit of parallel executions is reached.
     */
    public CompletableFuture<Void> startTask( @Nonnull InternalTask task, boolean direct,
                                              @Nullable Map<String, String> transportProperties )
    {
        // Checks run in this order: loop check, owner active, owner permission, parallel limit.
        // Only the permission and limit refusals are recorded as failed executions. If all checks
        // pass, a tracker is registered and the definition is handed to TaskSubmitter.
        GUID taskId = task.getTaskID();
        TaskDefinition definition = task.getModel();
        String taskName = definition.getName();

        try (Semaphore semaphore = getTaskSemaphore( task );)
        {
            synchronized( semaphore )
            {
                // If the task is already tracked in the current sequence, it is not run again, and
                // the caller gets a normally completed future with no execution recorded.
                if( !SessionTaskRegistry.isNotTracked( taskId ) )
                {
                    TaskPlannerServerPlugin.LOGGER.warn(
                                                         String.format( "[LoopCheck] Attempted to start %s but was already executed in this sequence",
                                                                        taskName ) );
                    CompletableFuture<Void> completedFuture = new CompletableFuture<>();
                    completedFuture.complete( null );
                    return completedFuture;
                }
                if( !isOwnerActive( task.getOwnerId() ) )
                {
                    TaskPlannerServerPlugin.LOGGER.warn( String.format( "Attempted to start %s but the account of the owner is not active",
                                                                        taskName ) );
                    IllegalStateException exception = new IllegalStateException(
                                                                                 String.format( "The owner of the task %s has been deactivated",
                                                                                                taskName ) );
                    // Only a direct call throws. A triggered call gets an exceptionally completed
                    // future. In both cases nothing appears in the history.
                    if( direct )
                    {
                        throw exception;
                    }
                    CompletableFuture<Void> completedFuture = new CompletableFuture<>();
                    completedFuture.completeExceptionally( exception );
                    return completedFuture;
                }
                if( !hasTaskPlannerPermission( task.getOwnerId() ) )
                {
                    TaskPlannerServerPlugin.LOGGER.error( String.format( "Attempted to start %s but owner has no taskplanner permission",
                                                                         taskName ) );
                    // The missing permission is checked under the owner's identity and recorded as
                    // a failed execution with one error before the future fails with
                    // AccessDeniedException.
                    ExecutionTracker status = startExecution( task );
                    status.getErrors().add( TaskPlannerServerPlugin.MSG.getMsg( "error.execution.noPermission",
                                                                                task.getModel().getName(),
                                                                                getUserDisplayName( task.getOwnerId() ) ) );
                    finishExecution( task, status );
                    CompletableFuture<Void> completedFuture = new CompletableFuture<>();
                    completedFuture.completeExceptionally( new AccessDeniedException(
                                                                                      "Owner must have takplanner permission. OwnerID=" + task.getOwnerId() ) );
                    return completedFuture;
                }

                // The limit of 100 matches the number passed into the error message below.
                if( hasReachedParallelLimit( task ) )
                {
                    TaskPlannerServerPlugin.LOGGER.error( String.format( "Attempted to start %s but is already running too many times",
                                                                         taskName ) );

                    ExecutionTracker status = startExecution( task );
                    status.getErrors().add( TaskPlannerServerPlugin.MSG.getMsg( "error.execution.parallel_limit_reached",
                                                                                task.getModel().getName(),
                                                                                100 ) );
                    finishExecution( task, status );
                    CompletableFuture<Void> completedFuture = new CompletableFuture<>();
                    completedFuture.completeExceptionally(
                                                           new IllegalStateException( "Limit of parallel execution reached" ) );
                    return completedFuture;
                }

                TaskPlannerServerPlugin.LOGGER.info( String.format( "Start Execution of task %s", taskName ) );

                // The tracker is registered before submission, but cancelTaskExecution skips it
                // until its completion future is set below.
                ExecutionTracker status = startExecution( task );
                // Runs when the execution ends. It takes the read lock and the owner's semaphore
                // again and finishes the execution on the task registered under the id at that
                // time. If the task was removed in the meantime, nothing is recorded.
                Runnable finishCallback = () -> {
                    try
                    {
                        lock.readLock().lock();
                        try (Semaphore semaphore2 = getTaskSemaphore( task );)
                        {
                            synchronized( semaphore2 )
                            {
                                TaskPlannerServerPlugin.LOGGER.info( String.format( "Execution of task %s finished",
                                                                                    taskName ) );
                                // After a reload, the registered object may be a different
                                // InternalTask instance than the one that was started.
                                InternalTask task2 = tasksById.get( task.getTaskID() );
                                if( task2 != null )
                                {
                                    finishExecution( task2, status );
                                }
                            }
                        }
                    }
                    finally
                    {
                        lock.readLock().unlock();
                    }
                };
                TaskSubmitter submitter = new TaskSubmitter();
                Consumer<TaskEventType> taskNotifier = subscription -> {
                    // Each event type reported by TaskSubmitter is fired with this execution's id.
                    fireEvent( new TaskEvent( subscription, taskId, status.getExecutionID() ) );
                };
                CompletableFuture<Void> future = submitter.submitTask( definition,
                                                                       transportProperties,
                                                                       status,
                                                                       task.getOwnerId(),
                                                                       taskId,
                                                                       taskNotifier,
                                                                       finishCallback );
                // The future is stored on the tracker so that cancelTaskExecution can cancel it.
                status.setCompletionFuture( future );
                return future;
            }
        }
    }

    private boolean hasReachedParallelLimit( InternalTask task )
    {
        // Counts history entries whose finish time is 0, which means still running. With 100 such
        // entries the start is refused; with 99 it goes ahead.
        long nrRunning = task.getExecutionHistory().getLastExecutions().stream().filter( ei -> ei.getExecutionFinishTime() == 0 ).count();
        if( nrRunning >= 100 )
        {
            return true;
        }
        return false;
    }

    private void finishExecution( InternalTask task, ExecutionTracker status )
    {
        // The result is recorded on the task first, then the tracker is unregistered, then the
        // change is persisted, and finally EXECUTION_ENDED is fired. Callers hold the owner's
        // semaphore.
        task.finish( status );
        List<ExecutionTracker> list = executionsByTaskId.get( task.getTaskID() );
        if( list != null )
        {
            list.remove( status );
            if( list.isEmpty() )
            {
                executionsByTaskId.remove( task.getTaskID() );
            }
        }
        persistUserTasks( task.getOwnerId() );
        fireEvent( new TaskEvent( TaskEventType.EXECUTION_ENDED, task.getTaskID(), status.getExecutionID() ) );
    }

    private ExecutionTracker startExecution( InternalTask task )
    {
        // The new tracker is registered, persisted and announced with EXECUTION_STARTED before it
        // is returned. Callers hold the owner's semaphore.
        ExecutionTracker status = task.start();
        List<ExecutionTracker> list = executionsByTaskId.get( task.getTaskID() );
        if( list == null )
        {
            // A synchronized list, because cancelTaskExecution and isExecutionRunning copy it
            // while holding its monitor.
            list = Collections.synchronizedList( new ArrayList<>() );
            executionsByTaskId.put( task.getTaskID(), list );
        }
        list.add( status );
        persistUserTasks( task.getOwnerId() );
        fireEvent( new TaskEvent( TaskEventType.EXECUTION_STARTED, task.getTaskID(), status.getExecutionID() ) );
        return status;
    }

    private boolean hasTaskPlannerPermission( GUID ownerId )
    {
        try (UserAccountScope scope = UserAccountScope.create( ownerId ))
        {
            // The check runs in the owner's scope, not the scope of the calling user or thread.
            return SystemPermissionChecker.checkAccess( TaskPlanner.PERMISSION_TASKPLANNER );
        }
    }

    private boolean isOwnerActive( GUID ownerId )
    {
        UserAccount owner = UserManager.getInstance().getUserAccount( ownerId );
        if( owner == null )
        {
            // An owner account that cannot be found counts as inactive, so its tasks neither start
            // nor get triggers.
            return false;
        }
        return owner.isActive();
    }

    /**
     * deactivate the task. If the task is already deactive, nothing happens
     * 
     * @param taskId the id of the task to be deactivated
     */
    public void deactivateTask( GUID taskId )
    {
        ensureLoaded();
        try
        {
            lock.readLock().lock();
            // Deactivation persists the change and fires DEACTIVATED. Calling this for a task that
            // is already inactive does nothing.
            deactivate( taskId, true );
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * Throws IllegalArgumentException for an unknown id and does nothing when the task is already
     * inactive. Each trigger is cleared and then deactivated, and only then is the flag set to
     * false.
     */
    private void deactivate( GUID taskId, boolean persistAndFireEvent )
    {
        final InternalTask ti = tasksById.get( taskId );
        if( ti == null )
        {
            throw new IllegalArgumentException( "task does not exist, taskID =  " + taskId );
        }
        try (Semaphore semaphore = getTaskSemaphore( ti );)
        {
            synchronized( semaphore )
            {
                TaskDefinition definition = ti.getModel();
                if( definition.isActivated() == false )
                {
                    return;
                }
                // Every registered task has an entry in triggersByTaskId, so this get returns a
                // map.
                Collection<Trigger> triggers = triggersByTaskId.get( taskId ).values();
                for( Trigger trigger : triggers )
                {
                    trigger.clearState();
                    trigger.deactivate();
                }
                definition.setActivated( false );
                if( persistAndFireEvent )
                {
                    persistUserTasks( ti.getOwnerId() );
                    fireEvent( new TaskEvent( TaskEventType.DEACTIVATED, taskId ) );
                }
            }
        }
    }

    /**
     * Builds one live trigger per definition through the factory named by the definition's
     * extension. A missing factory (IllegalStateException), a factory that throws, or a null
     * trigger is logged and skipped. For example, three definitions with one missing factory give
     * a map of two, and the task stays usable with fewer triggers.
     */
    private Map<TriggerDefinition, Trigger> createTriggers( List<TriggerDefinition> definition, GUID taskId )
    {
        ServerPluginManager pluginManager = ServerPluginManager.getInstance();
        Map<TriggerDefinition, Trigger> triggerList = new HashMap<>();
        for( TriggerDefinition triggerDef : definition )
        {
            try
            {
                TriggerFactory factory = pluginManager.getSingleInstanceByName( TriggerFactory.class,
                                                                                triggerDef.getExtensionName(), false );
                @SuppressWarnings( "unchecked")
                Trigger trigger = factory.createFrom( triggerDef, taskId );
                if( trigger != null )
                {
                    triggerList.put( triggerDef, trigger );
                }
                else
                {
                    TaskPlannerServerPlugin.LOGGER.error( String.format( "Trigger returned from TriggerFactory %s was null!",
                                                                         triggerDef.getExtensionName() ) );
                }
            }
            catch( IllegalStateException e )
            {
                TaskPlannerServerPlugin.LOGGER.error( String.format( "No TriggerFactory %s can be found!",
                                                                     triggerDef.getExtensionName() ) );
                TaskPlannerServerPlugin.LOGGER.error( e );
            }
            catch( Exception e )
            {
                TaskPlannerServerPlugin.LOGGER.error( String.format( "TriggerFactory %s threw exception: Trigger cannot "
                                                                     + "be activated",
                                                                     triggerDef.getExtensionName() ) );
                TaskPlannerServerPlugin.LOGGER.error( e );
            }
        }
        return triggerList;
    }

    public void cancelTask( GUID taskId, boolean wait )
    {
        // A null execution id selects all running executions of the task.
        cancelTaskExecution( taskId, null, wait );
    }

    /**
     * Copies the matching trackers while holding the read lock and the owner's semaphore, then
     * cancels them after releasing both. Waiting while holding them would block the finish
     * callback, which needs the same read lock and semaphore.
     */
    public void cancelTaskExecution( GUID taskId, GUID executionId, boolean wait )
    {
        ensureLoaded();
        List<ExecutionTracker> copy = null;
        try
        {
            lock.readLock().lock();
            InternalTask task = tasksById.get( taskId );
            if( task == null )
            {
                TaskPlannerServerPlugin.LOGGER.debug( String.format( "Cannot cancel task %s because "
                                                                     + "does not exist", taskId.toString() ) );
                return;
            }
            try (Semaphore semaphore = getTaskSemaphore( task );)
            {
                synchronized( semaphore )
                {
                    List<ExecutionTracker> executions = executionsByTaskId.get( taskId );
                    if( executions == null )
                    {
                        return;
                    }
                    synchronized( executions )
                    {
                        // The copy is made under the list's own monitor, which a synchronized list
                        // requires for iteration.
                        copy = new ArrayList<>( executions );
                    }
                }
            }
        }
        finally
        {
            lock.readLock().unlock();
        }
        if( executionId != null )
        {
            // With an execution id given, only that tracker remains. An id that does not match
            // leaves nothing, and the debug message below is logged.
            copy.removeIf( ec -> !ec.getExecutionID().equals( executionId ) );
        }

        boolean found = false;
        for( ExecutionTracker ec : copy )
        {
            CompletableFuture<Void> future = ec.getCompletionFuture();
            if( future != null )
            {
                found = true;
                // cancel is called with true. When waiting, any exception from get, including the
                // cancellation itself, is swallowed.
                future.cancel( true );
                if( wait )
                {
                    try
                    {
                        future.get();
                    }
                    catch( Exception _ex )
                    {
                        // ignore
                    }
                }
            }
        }
        // Also reached when the task has trackers but none of them has a completion future yet.
        if( !found )
        {
            TaskPlannerServerPlugin.LOGGER.debug( String.format( "Cannot cancel task %s because it is not running",
                                                                 taskId.toString() ) );
        }
    }

    public List<TaskShortDescription> listUserTasks( GUID userId )
    {
        ensureLoaded();
        try
        {
            lock.readLock().lock();
            List<InternalTask> list = tasksByOwner.get( userId );
            if( list != null )
            {
                // Builds a short description of each task for this owner, in a new list on each
                // call.
                return list.stream()
                                   .map( task -> TaskShortDescription.from( task ) )
                                   .collect( Collectors.toList() );
            }
            // An unknown user gets an empty list rather than null.
            return new ArrayList<>( 0 );
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    public List<TaskShortDescription> listAllTasks()
    {
        ensureLoaded();
        try
        {
            lock.readLock().lock();
            // Builds short descriptions for the tasks of every owner.
            return tasksById.values().stream()
                            .map( task -> TaskShortDescription.from( task ) )
                            .collect( Collectors.toList() );
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * A new account has no stored tasks, so there is nothing to register.
     */
    @Override
    public void userAccountCreated( UserAccount userAccount )
    {
        // ignore
    }

    @Override
    public void userAccountUpdated( UserAccount oldUserAccount, UserAccount updatedUserAccount )
    {
        // ignore
    }

    /**
     * Hint: We do not persist this change.
     */
    @Override
    public void userAccountDeactivated( UserAccount userAccount )
    {
        // Stops the triggers of the owner's activated tasks but leaves their activated flags as
        // they are, so userAccountReactivated can start them again. Executions that are already
        // running are not cancelled here.
        ensureLoaded();
        try
        {
            lock.readLock().lock();
            GUID ownerId = userAccount.getID();
            List<InternalTask> tasks = tasksByOwner.get( ownerId );
            if( tasks == null )
            {
                return;
            }
            try (Semaphore semaphore = getUserSemaphore( ownerId );)
            {
                synchronized( semaphore )
                {
                    for( InternalTask task : tasks )
                    {
                        // Only activated tasks can have running triggers, so the others are
                        // skipped.
                        if( task.getModel().isActivated() == true )
                        {
                            Collection<Trigger> list = triggersByTaskId.get( task.getTaskID() ).values();
                            for( Trigger t : list )
                            {
                                t.deactivate();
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
     * Hint: We do not persist this change.
     */
    @Override
    public void userAccountReactivated( UserAccount userAccount )
    {
        // Restarts the triggers of the owner's activated tasks. activateTriggers still applies its
        // gates, including the owner-active check.
        ensureLoaded();
        try
        {
            lock.readLock().lock();
            GUID ownerId = userAccount.getID();
            List<InternalTask> tasks = tasksByOwner.get( ownerId );
            if( tasks == null )
            {
                return;
            }
            try (Semaphore semaphore = getUserSemaphore( ownerId );)
            {
                synchronized( semaphore )
                {
                    for( InternalTask task : tasks )
                    {
                        if( task.getModel().isActivated() == true )
                        {
                            activateTriggers( task.getTaskID(), triggersByTaskId.get( task.getTaskID() ) );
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
     * The cleanup already happened in userAccountBeforeDeleted.
     */
    @Override
    public void userAccountDeleted( UserAccount userAccount )
    {
        // ignore
    }

    @Override
    public void userAccountBeforeDeleted( UserAccount userAccount )
    {
        // Removes all of the owner's tasks from memory before the account goes away: each task is
        // deactivated without persisting, unregistered, and announced with REMOVED.
        // persistUserTasks is not called here.
        ensureLoaded();
        GUID ownerId = userAccount.getID();
        try
        {
            lock.readLock().lock();
            List<InternalTask> tasks = tasksByOwner.get( ownerId );
            if( tasks == null )
            {
                return;
            }
            try (Semaphore semaphore = getUserSemaphore( ownerId );)
            {
                synchronized( semaphore )
                {
                    for( InternalTask task : tasks )
                    {
                        GUID taskId = task.getTaskID();
                        deactivate( taskId, false );
                        tasksById.remove( taskId );
                        triggersByTaskId.remove( taskId );
                        fireEvent( new TaskEvent( TaskEventType.REMOVED, taskId ) );
                    }
                }
            }
            // The owner's list is dropped only after the loop, so the loop can iterate over it
            // while unregistering each task.
            tasksByOwner.remove( ownerId );
            TaskPlannerServerPlugin.LOGGER.info(
                                                 String.format( "Tasks of user '%s' were removed because the account was deleted by user '%s'",
                                                                userAccount.getDisplayName(),
                                                                getCurrentUserDisplayName() ) );

        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * All tasks of one owner share one semaphore, so their operations serialize, while tasks of
     * different owners can proceed in parallel.
     */
    private Semaphore getTaskSemaphore( InternalTask task )
    {
        return getUserSemaphore( task.getOwnerId() );
    }

    private Semaphore getUserSemaphore( GUID ownerId )
    {
        // The semaphore is looked up by the name "taskplanner-" plus the owner id, so every call
        // for the same owner uses the same name. Callers close it through try-with-resources.
        return ThreadUtils.getSemaphore( "taskplanner-" + ownerId.toString() );
    }

    /**
     * Sets triggersEnabled and then starts the triggers of every activated task. Until this runs,
     * loading and activation only set flags. Each call starts the triggers of all activated tasks
     * again.
     */
    public void enableTriggers()
    {
        ensureLoaded();
        try
        {
            lock.readLock().lock();
            triggersEnabled = true;
            for( Map.Entry<GUID, Map<TriggerDefinition, Trigger>> e : triggersByTaskId.entrySet() )
            {
                // Keys of triggersByTaskId match registered tasks, so the lookup finds a task.
                InternalTask task = tasksById.get( e.getKey() );
                if( task.getModel().isActivated() )
                {
                    activateTriggers( e.getKey(), e.getValue() );
                }
            }
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * Searches the trackers of every task for the given execution id, copying each list under its
     * monitor. There is no ensureLoaded call, so before the first load the maps are empty and the
     * result is false.
     */
    public boolean isExecutionRunning( GUID guid )
    {
        try
        {
            lock.readLock().lock();
            for( List<ExecutionTracker> e : executionsByTaskId.values() )
            {
                List<ExecutionTracker> everybody;
                synchronized( e )
                {
                    everybody = new ArrayList<>( e );
                }
                for( ExecutionTracker tracker : everybody )
                {
                    if( tracker.getExecutionID().equals( guid ) )
                    {
                        return true;
                    }
                }
            }
            return false;
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

}
