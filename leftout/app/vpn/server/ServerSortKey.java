// Lines moved out of src/main/java/app/vpn/server/ServerSortKey.java: the role for a mode other than 0,
// commons-lang3 BackgroundInitializer's protected getTaskCount, that no app code constructs. Not compiled.

import org.apache.commons.lang3.concurrent.BackgroundInitializer;

            default: return ((BackgroundInitializer) object).getTaskCount();
