/*
 * Task Planner maintenance page: the owners of tasks, the tasks of one owner, and activating, deactivating, deleting
 * and moving (or copying) the chosen tasks to another user. Each handler is called as POST /maintenance/<name> with
 * its input as JSON.
 */
( function() {
    var HANDLERS = '/maintenance/';
    var SYSTEM_OWNER = 'SYSTEM_TASK_OWNER';
    var root, owner = null, requestNumbers = { owners: 0, targets: 0 }, systemPermission = false;

    function text( key, fallback ) {
        return ( window.i18n && window.i18n[key] ) || fallback;
    }

    function $( id ) {
        return root.querySelector( '#' + id );
    }

    function message( value ) {
        $( 'tpm-message' ).textContent = value || '';
    }

    function call( method, input ) {
        return fetch( HANDLERS + method, { method: 'POST', credentials: 'same-origin', headers: { 'Content-Type': 'application/json' },
                                           body: JSON.stringify( input === undefined ? null : input ) } ).then( function( response ) {
            return response.text().then( function( body ) {
                var data = null;
                try {
                    data = body ? JSON.parse( body ) : null;
                } catch( e ) {
                    data = body;
                }
                if( !response.ok ) {
                    throw ( data && ( data.error || data.message ) ) || data || response.statusText;
                }
                return data;
            } );
        } ).catch( function( error ) {
            message( String( error ) );
            return new Promise( function() {} ); // shown; what would follow the call does not happen
        } );
    }

    function option( select, value, label ) {
        var o = document.createElement( 'option' );
        o.value = value;
        o.textContent = label;
        select.appendChild( o );
    }

    /** Fills the list of task owners (fromRequest) or of the users tasks may be moved to. */
    function loadUsers( fromRequest ) {
        var list = fromRequest ? 'owners' : 'targets';
        var number = ++requestNumbers[list];
        var select = $( 'tpm-' + list );
        var searchTerm = $( fromRequest ? 'tpm-search' : 'tpm-target-search' ).value;
        return call( 'taskplanner_maintenance_getfromuser', { searchTerm: searchTerm, requestNumber: number,
                                                              isFromRequest: fromRequest, targetSize: 100, currentSize: 0 } ).then( function( data ) {
            if( data.requestNumber !== requestNumbers[list] ) {
                return; // a later search is under way
            }
            systemPermission = data.haveSystemTaskPermission;
            select.innerHTML = '';
            if( !fromRequest && systemPermission ) {
                option( select, 'SYSTEM_TASK_CONVERSION', text( 'taskplanner.maintenance.systemtasks', 'System tasks' ) );
            }
            data.users.forEach( function( user ) {
                var label = user.displayName === SYSTEM_OWNER ? text( 'taskplanner.maintenance.systemtasks', 'System tasks' ) : user.displayName;
                option( select, user.displayName === SYSTEM_OWNER ? SYSTEM_OWNER + ' ' + user.userId : user.userId, label );
            } );
            if( fromRequest && owner ) {
                select.value = ( owner.system ? SYSTEM_OWNER + ' ' : '' ) + owner.id;
            }
        } );
    }

    /** Shows the tasks of the chosen owner. */
    function loadTasks() {
        var table = $( 'tpm-tasks' );
        table.innerHTML = '';
        $( 'tpm-all' ).checked = false;
        if( !owner ) {
            return;
        }
        call( 'taskplanner_maintenance_gettasksofuser', { userId: owner.system ? SYSTEM_OWNER : owner.id } ).then( function( data ) {
            $( 'tpm-nopermission' ).hidden = !data.noTaskPermission;
            data.tasks.forEach( function( task ) {
                var row = table.insertRow();
                row.insertCell().innerHTML = '<input type="checkbox">';
                row.cells[0].firstChild.value = task.taskId;
                row.insertCell().textContent = task.name;
                row.insertCell().textContent = task.description || '';
                row.insertCell().textContent = task.active === 'true' ? text( 'taskplanner.maintenance.active', 'active' ) : '';
            } );
        } );
    }

    function chosenTasks() {
        return Array.prototype.map.call( root.querySelectorAll( '#tpm-tasks input:checked' ), function( box ) { return box.value; } );
    }

    function afterChange() {
        message( '' );
        loadUsers( true ).then( loadTasks );
    }

    function modify( handler ) {
        var tasks = chosenTasks();
        if( owner && tasks.length ) {
            call( handler, { fromUserId: owner.id, taskIds: tasks } ).then( afterChange );
        }
    }

    function move() {
        var tasks = chosenTasks();
        var target = $( 'tpm-targets' ).value;
        if( owner && tasks.length && target ) {
            call( 'taskplanner_maintenance_movetasks', { fromUserId: owner.id, toUserId: target, taskIds: tasks,
                                                         shouldCopy: $( 'tpm-copy' ).checked } ).then( afterChange );
        }
    }

    function init( element ) {
        root = element;
        Array.prototype.forEach.call( root.querySelectorAll( '[data-msg]' ), function( e ) {
            e.textContent = text( e.getAttribute( 'data-msg' ), e.textContent );
        } );
        Array.prototype.forEach.call( root.querySelectorAll( '[data-msg-placeholder]' ), function( e ) {
            e.placeholder = text( e.getAttribute( 'data-msg-placeholder' ), e.placeholder );
        } );
        call( 'taskplanner_maintenance_checkpermissions' ).then( function( data ) {
            if( !data.havePermissions ) {
                message( text( 'taskplanner.maintenance.noadmin', 'Only an administrator of the Task Planner can manage the tasks of users.' ) );
                return;
            }
            $( 'tpm-content' ).hidden = false;
            loadUsers( true );
            loadUsers( false );
        } );
        $( 'tpm-search' ).addEventListener( 'input', function() { loadUsers( true ); } );
        $( 'tpm-target-search' ).addEventListener( 'input', function() { loadUsers( false ); } );
        $( 'tpm-owners' ).addEventListener( 'change', function() {
            var value = this.value;
            owner = value.indexOf( SYSTEM_OWNER + ' ' ) === 0 ? { id: value.substring( SYSTEM_OWNER.length + 1 ), system: true } : { id: value };
            loadTasks();
        } );
        $( 'tpm-all' ).addEventListener( 'change', function() {
            var checked = this.checked;
            Array.prototype.forEach.call( root.querySelectorAll( '#tpm-tasks input' ), function( box ) { box.checked = checked; } );
        } );
        Array.prototype.forEach.call( root.querySelectorAll( '[data-action]' ), function( button ) {
            button.addEventListener( 'click', function() {
                if( button.getAttribute( 'data-action' ) !== 'taskplanner_maintenance_deletetasks'
                    || window.confirm( text( 'taskplanner.maintenance.delete.confirm', 'Delete the chosen tasks?' ) ) ) {
                    modify( button.getAttribute( 'data-action' ) );
                }
            } );
        } );
        $( 'tpm-move' ).addEventListener( 'click', move );
    }

    document.addEventListener( 'DOMContentLoaded', function() {
        var element = document.getElementById( 'taskplanner-maintenance' );
        if( element ) {
            init( element );
        }
    } );
} )();
