// Lines moved out of src/main/java/app/billing/FlagSupplier.java: kind 1 (a commons-lang3 TimeZones
// call under a shortened name), which no app code constructs, with its import. Not compiled.

import org.apache.commons.lang3.time.TimeZones;

            case 1: return TimeZones.a();
