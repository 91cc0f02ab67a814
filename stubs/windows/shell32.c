/*
 * Stand-in for Windows' shell32, for Linux runs of the Windows starts: exports the one function
 * the program calls (through JNA, as libshell32.so on jna.library.path). Linux has no taskbar
 * grouping to set, so it keeps the AppUserModelID and reports it, and answers S_OK.
 */
#include <stdio.h>
#include <wchar.h>

static wchar_t app_user_model_id[256];

int SetCurrentProcessExplicitAppUserModelID(const wchar_t *app_id)
{
    wcsncpy(app_user_model_id, app_id, 255);
    fprintf(stderr, "shell32 stand-in: AppUserModelID is %ls\n", app_user_model_id);
    return 0;
}
