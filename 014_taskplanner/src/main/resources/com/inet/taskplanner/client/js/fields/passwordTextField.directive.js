/* PASSWORD: a password input, or a text area for a key when asTextArea is set. */
taskplanner.directive( 'tpPasswordField', tpField(
    '<textarea ng-if="field.asTextArea" ng-model="values[field.key]" ng-disabled="disabled" ng-change="changed()"'
    + ' placeholder="{{values[field.key] ? field.placeholderIfValueSet : field.placeholder}}"></textarea>'
    + '<input ng-if="!field.asTextArea" type="password" autocomplete="new-password" ng-model="values[field.key]"'
    + ' ng-disabled="disabled" ng-change="changed()" placeholder="{{field.placeholder}}">' ) );
