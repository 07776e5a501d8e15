package com.xiasuhuei321.loadingdialog.view;

/** Stand-in for the loading-dialog library's dialog: the app only declares a field of this type. */
public class LoadingDialog {
}
