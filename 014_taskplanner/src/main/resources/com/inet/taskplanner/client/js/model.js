/* Task Planner web client: the task list and the rules for the fields the server describes. */
taskplanner.factory( 'tpModel', function() {

    /** Whether the condition holds for the current values (operations of FieldCondition.OP). */
    function holds( condition, values ) {
        var value = values[condition.field.key];
        value = value === undefined || value === null ? '' : String( value );
        switch( condition.operation ) {
            case 'equals': return value === condition.value;
            case 'notequal': return value !== condition.value;
            case 'startswith': return value.indexOf( condition.value ) === 0;
        }
        return true;
    }

    /** Whether all conditions of the type on fields present in the form hold; conditions on other fields are left out. */
    function conditionsHold( field, fields, values, type, none ) {
        var present = ( field.conditions || [] ).filter( function( c ) {
            return c.type === type && c.field && fields.some( function( f ) { return f.key === c.field.key; } );
        } );
        if( present.length === 0 ) {
            return none;
        }
        return present.every( function( c ) { return holds( c, values ); } );
    }

    return {
        /** The task list as the websocket events describe it, sorted by name. */
        TaskList: function() {
            var list = this;
            list.tasks = [];
            list.set = function( tasks, reset ) {
                if( reset ) {
                    list.tasks = [];
                }
                ( tasks || [] ).forEach( function( t ) { list.changed( t, false ); } );
            };
            list.changed = function( task, deleted ) {
                list.tasks = list.tasks.filter( function( t ) { return t.id !== task.id; } );
                if( !deleted ) {
                    list.tasks.push( task );
                    list.tasks.sort( function( a, b ) { return ( a.name || '' ).localeCompare( b.name || '' ); } );
                }
            };
            list.progress = function( data ) {
                list.tasks.forEach( function( t ) {
                    if( t.id === data.id ) {
                        t.progress = data.progress;
                    }
                } );
            };
        },

        isVisible: function( field, fields, values ) {
            return conditionsHold( field, fields, values, 'visible', true );
        },

        isDisabled: function( field, fields, values ) {
            return conditionsHold( field, fields, values, 'disabled', false );
        },

        /** The values a form starts with: the stored properties, else the field's default value. */
        startValues: function( fields, properties ) {
            var values = angular.copy( properties || {} );
            ( fields || [] ).forEach( function( f ) {
                if( values[f.key] === undefined && f.value !== undefined && f.value !== null && f.valueSavable !== false ) {
                    values[f.key] = f.value;
                }
            } );
            return values;
        },

        /** The properties to store: all values as strings, less those of fields whose value is not stored. */
        savableValues: function( fields, values ) {
            var properties = {};
            Object.keys( values ).forEach( function( k ) {
                if( values[k] !== undefined && values[k] !== null ) {
                    properties[k] = String( values[k] );
                }
            } );
            ( fields || [] ).forEach( function( f ) {
                if( f.valueSavable === false ) {
                    delete properties[f.key];
                }
            } );
            return properties;
        },

        /** The SaveTaskRequest for the edited task (TaskDescription with triggers, jobs, results and series). */
        saveRequest: function( task ) {
            function strip( entry, extra ) {
                var e = { uid: entry.uid, id: entry.id, properties: entry.properties || {} };
                ( extra || [] ).forEach( function( k ) { e[k] = entry[k]; } );
                return e;
            }
            return { task: {
                id: task.id, name: task.name, description: task.description, group: task.group,
                active: !!task.active, systemTask: !!task.systemTask,
                trigger: ( task.trigger || [] ).map( function( t ) { return strip( t ); } ),
                jobs: ( task.jobs || [] ).map( function( j ) { return strip( j, [ 'conditionproperties' ] ); } ),
                results: ( task.results || [] ).map( function( r ) { return strip( r, [ 'executionQualification' ] ); } ),
                serie: task.serie ? strip( task.serie ) : null
            } };
        }
    };
} );
