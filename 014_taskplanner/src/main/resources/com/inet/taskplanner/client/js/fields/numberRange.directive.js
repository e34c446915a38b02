/* NUMBER_RANGE: two numbers, the value is the JSON {"firstValue":..,"secondValue":..}. */
taskplanner.directive( 'tpNumberRangeField', tpField(
    '<input type="number" class="tp-short" ng-model="range.firstValue" ng-disabled="disabled" ng-change="store()"> &ndash;'
    + ' <input type="number" class="tp-short" ng-model="range.secondValue" ng-disabled="disabled" ng-change="store()">',
    function( scope ) {
        var value = scope.values[scope.field.key];
        scope.range = value ? JSON.parse( value ) : {};
        scope.store = function() {
            scope.values[scope.field.key] = JSON.stringify( scope.range );
            scope.changed();
        };
    } ) );
