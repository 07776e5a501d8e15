/* Stand-in for the loading-dialog library's dialog: the app only declares a field of this type. */
package com.xiasuhuei321.loadingdialog.view;

public class LoadingDialog {
}
