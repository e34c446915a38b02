/* Shows the current time, updated every second. */
angular.module( 'sampleapplication', [] ).controller( 'CurrentTimeController', [ '$scope', '$interval', function( $scope, $interval ) {
    $scope.now = new Date();
    $interval( function() {
        $scope.now = new Date();
    }, 1000 );
} ] );
