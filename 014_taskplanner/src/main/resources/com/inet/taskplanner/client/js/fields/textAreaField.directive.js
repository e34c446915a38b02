/* TEXTAREA and TEXTAREA_HTML: several lines of text (HTML is edited as its source). */
taskplanner.directive( 'tpTextAreaField', tpField(
    '<textarea rows="6" ng-model="values[field.key]" ng-disabled="disabled" ng-change="changed()"'
    + ' placeholder="{{field.placeholder}}"></textarea>' ) );
