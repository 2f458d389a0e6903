/* Stand-in for Android's log header, which gobind's C glue includes: prints to stderr. */
#include <stdio.h>
#define ANDROID_LOG_INFO 4
#define ANDROID_LOG_FATAL 7
#define __android_log_print(prio, tag, ...) fprintf(stderr, __VA_ARGS__)
