/*
 * DATE, TIME and DATE_TIME: the value is epoch milliseconds. A date keeps the time of day of the value and a time
 * keeps its day, as the time trigger stores the same instant in its day and its time field.
 */
taskplanner.directive( 'tpDateTimeField', tpField(
    '<input ng-if="field.type === \'DATE\'" type="date" ng-model="model.date" ng-disabled="disabled" ng-change="store()">'
    + '<input ng-if="field.type === \'TIME\'" type="time" ng-model="model.date" ng-disabled="disabled" ng-change="store()">'
    + '<input ng-if="field.type === \'DATE_TIME\'" type="datetime-local" ng-model="model.date" ng-disabled="disabled"'
    + ' ng-change="store()">',
    function( scope ) {
        var type = scope.field.type;
        scope.model = {};
        scope.$watch( 'values[field.key]', function( value ) {
            var d = new Date( Number( value ) || Date.now() );
            d.setSeconds( 0, 0 );
            scope.model.date = type === 'TIME' ? new Date( 1970, 0, 1, d.getHours(), d.getMinutes() ) : d;
        } );
        scope.store = function() {
            var n = scope.model.date;
            if( !n ) {
                return;
            }
            var old = new Date( Number( scope.values[scope.field.key] ) || Date.now() );
            var d = type === 'DATE' ? new Date( n.getFullYear(), n.getMonth(), n.getDate(), old.getHours(), old.getMinutes() )
                  : type === 'TIME' ? new Date( old.getFullYear(), old.getMonth(), old.getDate(), n.getHours(), n.getMinutes() )
                  : n;
            scope.values[scope.field.key] = String( d.getTime() );
            scope.changed();
        };
    } ) );
