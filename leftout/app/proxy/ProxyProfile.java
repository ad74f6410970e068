// Lines moved out of src/main/java/app/proxy/ProxyProfile.java: a constructor taking app.runtime.RuntimeMode,
// a type that exists nowhere, which no app code calls. Not compiled.

import app.runtime.RuntimeMode;

    /**
     * Stores values as given, with no normalization; note flow and mode swap places compared with
     * the other constructor.
     */
    public ProxyProfile(String protocol, String alias, String transport, String security, RuntimeMode mode,
                         String flow, String serverName, String host, int port) {
        this.protocol = protocol;
        this.alias = alias;
        this.transport = transport;
        this.security = security;
        this.mode = mode;
        this.flow = flow;
        this.serverName = serverName;
        this.host = host;
        this.port = port;
    }

