/* BOOLEAN: a check box, value "true" or "false". */
taskplanner.directive( 'tpBooleanField', tpField(
    '<label title="{{field.tooltip}}"><input type="checkbox" ng-model="values[field.key]" ng-true-value="\'true\'"'
    + ' ng-false-value="\'false\'" ng-disabled="disabled" ng-change="changed()"> {{field.postText}}</label>' ) );
