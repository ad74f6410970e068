// Lines moved out of src/main/java/app/callbacks/ValueSupplier.java: kinds 2 to 8, which no app code
// constructs (library suppliers: a Chartboost holder, commons-lang3 Suppliers, empty collections, and
// the database and HTTP client getters). Kinds 5, 6 and 8 returned a new empty instance on every
// call. Not compiled.

import app.pendinglink.HttpClients;
import com.chartboost.sdk.impl.hm_2;
import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.db.AppDatabase;

import java.util.HashSet;
import java.util.WeakHashMap;

import org.apache.commons.lang3.function.Suppliers;

            case 2:
                return AppDatabase.getInstance(SwanApplication.getInstance());
            case 3:
                return HttpClients.getHttpClient();
            case 4:
                return hm_2.a();
            case 5:
                return new HashSet();
            case 6:
                return new WeakHashMap();
            case 7:
                return Suppliers.a();
            case 8:
                return new StringBuilder();
