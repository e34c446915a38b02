/* Task Planner web client: the page's controller (task list, task details with history, the task editor). */
taskplanner.controller( 'TaskPlannerController', [ '$scope', '$window', 'tpServer', 'tpSocket', 'tpModel',
function( $scope, $window, tpServer, tpSocket, tpModel ) {

    /** Per kind of component: the list of the edited task, the available descriptions and the available keys. */
    var KINDS = {
        trigger: { list: 'trigger', available: 'availableTrigger', keys: 'triggers' },
        job: { list: 'jobs', available: 'availableJobs', keys: 'jobs' },
        result: { list: 'results', available: 'availableResultHandler', keys: 'resultHandlers' },
        serie: { list: null, available: 'availableSeries', keys: 'series' }
    };
    var requestCounter = 0;

    $scope.list = new tpModel.TaskList();
    $scope.data = null;      // ConnectData of taskplanner.initialdata
    $scope.selected = null;  // the full TaskDescription of the chosen task
    $scope.edit = null;      // the copy of it that is edited
    $scope.form = null;      // the component (trigger, job, result action or series) whose fields are edited
    $scope.creating = null;  // name, description, group and template of a new task
    $scope.groups = [];
    $scope.error = null;
    $scope.adding = {};      // the component chosen to be added, per kind
    $scope.kinds = [ 'trigger', 'serie', 'job', 'result' ];
    $scope.iconUrl = tpServer.iconUrl;

    function fail( message ) {
        $scope.error = String( message );
    }

    function call( method, input ) {
        $scope.error = null;
        return tpServer.call( method, input ).catch( function( message ) {
            fail( message );
            throw message;
        } );
    }

    // ---- websocket events
    tpSocket.on( 'taskplanner.initialdata', function( data ) {
        $scope.data = data;
        $scope.list.set( data.tasks, true );
    } );
    tpSocket.on( 'taskplanner.tasklistchanged', function( data ) {
        $scope.list.set( data.tasks, data.resetTaskList );
    } );
    tpSocket.on( 'taskplanner.taskchanged', function( data ) {
        $scope.list.changed( data.task, data.deleted );
        if( $scope.selected && $scope.selected.id === data.task.id && !$scope.edit ) {
            if( data.deleted ) {
                $scope.selected = null;
            } else {
                $scope.select( data.task.id );
            }
        }
    } );
    tpSocket.on( 'taskplanner.taskprogress', function( data ) {
        $scope.list.progress( data );
        if( $scope.selected && $scope.selected.id === data.id && $scope.selected.history && $scope.selected.history[0] ) {
            $scope.selected.history[0].progress = data.progress;
        }
    } );
    tpSocket.on( 'error', function( data ) {
        fail( data.message );
    } );
    tpSocket.on( 'close', function() {
        fail( tpMsg( 'taskplanner.disconnected' ) );
    } );
    tpSocket.connect();
    $window.addEventListener( 'beforeunload', tpSocket.disconnect );

    // ---- names
    $scope.nameOf = function( kind, id ) {
        var found = $scope.data && ( $scope.data[KINDS[kind].available] || [] ).filter( function( a ) { return a.id === id; } )[0];
        return found ? found.name : id;
    };
    $scope.qualificationName = function( key ) {
        var found = ( $scope.data.executionQualifications || [] ).filter( function( q ) { return q.key === key; } )[0];
        return found ? found.displayName : key;
    };
    $scope.running = function( task ) {
        return task && task.history && task.history[0] && task.history[0].cancelable ? task.history[0] : null;
    };
    /** running, error (the last run had errors), active or inactive: the class of the state icon. */
    $scope.stateOf = function( task ) {
        var last = task.history && task.history[0];
        return 'tp-state-' + ( $scope.running( task ) ? 'running' : last && last.errorCount > 0 ? 'error'
                                                       : task.active ? 'active' : 'inactive' );
    };
    /** The components of the kind in the task (the series is a single one). */
    $scope.entriesOf = function( task, kind ) {
        return kind === 'serie' ? ( task.serie ? [ task.serie ] : [] ) : task[KINDS[kind].list] || [];
    };

    // ---- view options
    $scope.setDisplayAllUser = function( all ) {
        $scope.data.viewOptions.filtering_displayAllUser = String( all );
        call( 'taskplanner.viewoptions', { pollingID: tpSocket.pollingID, viewOptions: $scope.data.viewOptions } ).then( function() {
            tpSocket.send( 'taskplanner.connect' ); // the task list of the new view comes with the initial data
        } );
    };

    // ---- task actions
    $scope.select = function( id ) {
        return call( 'taskplanner.taskdetails', { id: id } ).then( function( response ) {
            $scope.selected = response.task;
            return response.task;
        } );
    };
    $scope.run = function( task ) {
        call( 'taskplanner.executetask', { id: task.id } );
    };
    $scope.cancel = function( task, execution ) {
        call( 'taskplanner.canceltask', { id: task.id, executionId: execution.executionId } );
    };
    $scope.activate = function( task, active ) {
        call( 'taskplanner.activatetask', { id: task.id, active: active } );
    };
    $scope.remove = function( task ) {
        if( $window.confirm( tpMsg( 'taskplanner.delete.confirm', task.name ) ) ) {
            call( 'taskplanner.deletetask', { id: task.id } ).then( function() {
                $scope.selected = null;
                $scope.edit = null;
            } );
        }
    };

    function loadGroups() {
        call( 'taskplanner.groups' ).then( function( groups ) {
            $scope.groups = groups || [];
        } );
    }

    // ---- a new task: saved with its name first, then edited (the settings of its parts are checked against it)
    $scope.startNew = function() {
        $scope.creating = { name: '', description: '', group: '', templateKey: '' };
        loadGroups();
    };
    $scope.stopCreate = function() {
        $scope.creating = null;
    };
    $scope.create = function() {
        var c = $scope.creating;
        var saved = c.templateKey
            ? call( 'taskplanner.createtaskwithtemplate', c ).then( function( response ) { return response.task.id; } )
            : call( 'taskplanner.savetask', { task: { name: c.name, description: c.description, group: c.group,
                                                      active: false } } ).then( function( response ) { return response.id; } );
        saved.then( function( id ) {
            $scope.creating = null;
            return $scope.select( id );
        } ).then( $scope.startEdit );
    };

    // ---- editing a task
    $scope.startEdit = function() {
        $scope.edit = angular.copy( $scope.selected );
        $scope.edit.trigger = $scope.edit.trigger || [];
        $scope.edit.jobs = $scope.edit.jobs || [];
        $scope.edit.results = $scope.edit.results || [];
        loadGroups();
    };
    $scope.stopEdit = function() {
        $scope.edit = null;
        $scope.form = null;
    };
    $scope.save = function() {
        call( 'taskplanner.savetask', tpModel.saveRequest( $scope.edit ) ).then( function( response ) {
            $scope.stopEdit();
            $scope.select( response.id );
        } );
    };

    /** The components of the kind that may be added to the edited task. */
    $scope.available = function( kind ) {
        var keys = ( $scope.edit.availableKeys || {} )[KINDS[kind].keys];
        return ( $scope.data[KINDS[kind].available] || [] ).filter( function( a ) { return !keys || keys.indexOf( a.id ) >= 0; } );
    };
    $scope.removeComponent = function( kind, index ) {
        if( kind === 'serie' ) {
            $scope.edit.serie = null;
        } else {
            $scope.edit[KINDS[kind].list].splice( index, 1 );
        }
    };

    /** Opens the fields of a component; index -1 adds a new one. */
    $scope.openForm = function( kind, index, entry ) {
        var form = { kind: kind, index: index, entry: entry, fields: [], values: {}, conditionFields: null,
                     executionQualification: entry.executionQualification };
        var taskId = $scope.edit.id;
        call( 'taskplanner.loadfields', { id: entry.id, type: kind, taskId: taskId } ).then( function( response ) {
            form.fields = ( response && response.fields ) || [];
            form.values = tpModel.startValues( form.fields, entry.properties );
            $scope.form = form;
        } );
        if( kind === 'job' ) {
            call( 'taskplanner.loadfields', { id: entry.id, type: 'condition', taskId: taskId } ).then( function( response ) {
                form.conditionFields = response && response.fields;
                form.conditionValues = tpModel.startValues( form.conditionFields, entry.conditionproperties );
            } );
        }
    };
    $scope.closeForm = function() {
        $scope.form = null;
    };
    $scope.addComponent = function( kind, id ) {
        $scope.adding[kind] = null;
        if( id ) {
            $scope.openForm( kind, -1, { uid: null, id: id, properties: {} } );
        }
    };

    function seriesOf( task ) {
        return task.serie ? { id: task.serie.id, properties: task.serie.properties } : null;
    }

    /** Asks the server for the values that follow from an edited field (e.g. the summary of a time trigger). */
    $scope.fieldChanged = function( field ) {
        var form = $scope.form;
        if( !field.updateValuesOnChange ) {
            return;
        }
        var serie = seriesOf( $scope.edit );
        form.requestID = ++requestCounter;
        call( 'taskplanner.updatesettings', { requestID: form.requestID, id: form.entry.id, taskid: $scope.edit.id,
                                              type: form.kind, properties: tpModel.savableValues( form.fields, form.values ),
                                              seriesId: serie && serie.id, seriesProperties: serie && serie.properties } )
            .then( function( response ) {
                if( response && response.requestID === form.requestID ) {
                    angular.extend( form.values, response.properties );
                }
            } );
    };

    /** Validates the component's settings on the server and puts them into the edited task. */
    $scope.applyForm = function() {
        var form = $scope.form;
        var properties = tpModel.savableValues( form.fields, form.values );
        var conditionProperties = form.conditionFields ? tpModel.savableValues( form.conditionFields, form.conditionValues ) : null;
        call( 'taskplanner.validatesettings', { id: form.entry.id, taskid: $scope.edit.id, type: form.kind,
                                                properties: properties, conditionProperties: conditionProperties || {},
                                                serie: seriesOf( $scope.edit ) } ).then( function() {
            var entry = angular.extend( {}, form.entry, { properties: properties, summary: null } );
            if( form.kind === 'job' ) {
                entry.conditionproperties = conditionProperties;
            }
            if( form.kind === 'result' ) {
                entry.executionQualification = form.executionQualification;
            }
            if( form.kind === 'serie' ) {
                $scope.edit.serie = entry;
            } else if( form.index < 0 ) {
                $scope.edit[KINDS[form.kind].list].push( entry );
            } else {
                $scope.edit[KINDS[form.kind].list][form.index] = entry;
            }
            $scope.form = null;
        } );
    };
} ] );
