// Lines moved out of src/main/java/app/vpn/server/ExpiryFilter.java: the role for a mode other than 0,
// a commons-lang3 ThreadUtils lambda (findThreadById) that no app code constructs. Not compiled.

import org.apache.commons.lang3.ThreadUtils;

            default:
                return ThreadUtils.a(threshold, (Thread) object);
