/* COLOR: a colour chooser beside the text of the value. */
taskplanner.directive( 'tpColorField', tpField(
    '<input type="color" ng-model="values[field.key]" ng-disabled="disabled" ng-change="changed()">'
    + ' <input type="text" class="tp-short" ng-model="values[field.key]" ng-disabled="disabled" ng-change="changed()">' ) );
