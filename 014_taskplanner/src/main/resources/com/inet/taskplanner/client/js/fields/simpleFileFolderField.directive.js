/* FILE, FOLDER and FILE_OR_FOLDER: the path as text, with the protocol add-on. */
taskplanner.directive( 'tpFileFolderField', tpField(
    '<input type="text" ng-model="values[field.key]" ng-disabled="disabled" ng-change="changed()"'
    + ' placeholder="{{field.placeholder || field.filter.join( \', \' )}}">'
    + ' <tp-filechooser-addon-button field="field" values="values" disabled="disabled" changed="changed()">'
    + '</tp-filechooser-addon-button>' ) );
