/* Task Planner web client: the calls of the servlet's service methods and the websocket events. */

/**
 * Calls a service method of the module servlet: POST <module path>/<method name> (relative to the page's base, the
 * module path) with the input as JSON; the promise gives the output, or is rejected with the server's message.
 */
taskplanner.factory( 'tpServer', [ '$http', '$q', function( $http, $q ) {
    return {
        call: function( method, input ) {
            return $http.post( method, input === undefined ? null : input ).then( function( response ) {
                return response.data;
            }, function( response ) {
                var data = response.data;
                return $q.reject( ( data && ( data.message || data.error ) ) || data || response.statusText || method );
            } );
        },
        /** URL of the icon of a trigger, job, result action or series (service method taskplanner.icon). */
        iconUrl: function( type, id ) {
            return 'taskplanner.icon?type=' + type + '&id=' + encodeURIComponent( id || '' );
        }
    };
} ] );

/**
 * The websocket: sends taskplanner.connect when open and passes each incoming event to the handler set with on(...).
 * Frames are JSON {event, data}; the polling ID is chosen here and given in the URL.
 */
taskplanner.factory( 'tpSocket', [ '$rootScope', function( $rootScope ) {
    var pollingID = Math.random().toString( 36 ).substring( 2 ) + Date.now().toString( 36 );
    var handlers = {};
    var socket = null;
    function send( event, data ) {
        if( socket && socket.readyState === 1 ) {
            socket.send( JSON.stringify( { event: event, data: data === undefined ? null : data } ) );
        }
    }
    function fire( name, data ) {
        if( handlers[name] ) {
            $rootScope.$apply( function() {
                handlers[name]( data );
            } );
        }
    }
    return {
        pollingID: pollingID,
        send: send,
        on: function( name, handler ) {
            handlers[name] = handler;
        },
        connect: function() {
            var url = ( window.location.protocol === 'https:' ? 'wss://' : 'ws://' ) + window.location.host
                      + '/websocket?pollingID=' + pollingID;
            socket = new WebSocket( url );
            socket.onopen = function() {
                send( 'taskplanner.connect' );
            };
            socket.onmessage = function( message ) {
                var frame = JSON.parse( message.data );
                fire( frame.event, frame.data );
            };
            socket.onclose = function() {
                fire( 'close' );
            };
        },
        disconnect: function() {
            send( 'taskplanner.disconnect' );
            if( socket ) {
                socket.close();
            }
        }
    };
} ] );
