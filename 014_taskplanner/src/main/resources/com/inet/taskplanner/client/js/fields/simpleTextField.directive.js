/* TEXTFIELD: one line of text. */
taskplanner.directive( 'tpTextField', tpField(
    '<input type="text" ng-model="values[field.key]" ng-disabled="disabled" ng-change="changed()"'
    + ' placeholder="{{field.placeholder}}">' ) );
