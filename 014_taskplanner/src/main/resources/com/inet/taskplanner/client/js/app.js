/* Task Planner web client: the AngularJS module, message lookup and filters. */
var taskplanner = angular.module( 'taskplanner', [] );

/**
 * Returns the client message for the key (the bundle the plug-in adds to taskplanner.js), with {0}, {1}, ...
 * replaced by the further arguments. An unknown key is returned as it is.
 */
function tpMsg( key ) {
    var text = ( window.i18n && window.i18n[key] ) || key;
    for( var i = 1; i < arguments.length; i++ ) {
        text = text.split( '{' + ( i - 1 ) + '}' ).join( arguments[i] );
    }
    return text;
}

// A failed call shows its message on the page (controller.js); the rejection needs no further handler.
taskplanner.config( [ '$qProvider', function( $qProvider ) {
    $qProvider.errorOnUnhandledRejections( false );
} ] );

taskplanner.run( [ '$rootScope', function( $rootScope ) {
    $rootScope.msg = tpMsg;
} ] );

/** Epoch milliseconds as local date and time; 0 or missing gives an empty text. */
taskplanner.filter( 'tpTime', function() {
    return function( millis ) {
        return millis > 0 ? new Date( millis ).toLocaleString() : '';
    };
} );

/**
 * Definition of a field directive: the element gets the field description (com.inet.taskplanner.server.api.field),
 * the values map of the form (key to string value), whether it is disabled and a changed() callback.
 */
function tpField( template, link ) {
    return function() {
        return {
            restrict: 'E',
            scope: { field: '=', values: '=', disabled: '=', changed: '&' },
            template: template,
            link: link
        };
    };
}
