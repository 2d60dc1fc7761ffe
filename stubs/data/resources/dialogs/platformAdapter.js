// Bridge between the dialog pages and the app: each call goes to the app's "Jwindow" object.
function closeDialog() { Jwindow.call('close', ''); }
