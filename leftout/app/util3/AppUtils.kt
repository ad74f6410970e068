// Lines moved out of src/main/java/app/util3/AppUtils.kt: helpers that nothing calls and that need
// library internals or types not in the tree: the OkHttp TLS handshake reader (handshake), the
// node collector (collectInto) and the path transform (transformPath), with their imports. Not
// compiled.

import android.graphics.Matrix
import geometry.PointTransformer
import hn.b_2
import hn.n_2
import hn.z_2
import `in`.h_2
import nodes.Node
import packing.PointPacking
import path.PathData
import points.PointMath
import java.io.IOException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession

    /**
     * Checks the session before building the z_2. A missing cipher suite or protocol throws
     * IllegalStateException. The two null-cipher suite names, or a protocol of NONE, throw
     * IOException instead, so callers see those cases as I/O failures.
     */
    fun handshake(sslSession: SSLSession): z_2 {
        val cipherSuiteString = sslSession.cipherSuite ?: throw IllegalStateException("cipherSuite == null")
        if (cipherSuiteString == "TLS_NULL_WITH_NULL_NULL" || cipherSuiteString == "SSL_NULL_WITH_NULL_NULL") {
            throw IOException("cipherSuite == $cipherSuiteString")
        }
        val cipherSuite = n_2.b.d(cipherSuiteString)

        val tlsVersionString = sslSession.protocol ?: throw IllegalStateException("tlsVersion == null")
        if ("NONE" == tlsVersionString){
            throw IOException("tlsVersion == NONE")
        }
        val tlsVersion = b_2.f(tlsVersionString)

        // An unverified peer yields an empty peer list instead of an exception; the local
        // certificates below are read without such a catch.
        val peerCertificates = try {
            h_2.k(sslSession.peerCertificates)
        } catch (ex: SSLPeerUnverifiedException) {
            emptyList()
        }

        val localCertificates = h_2.k(sslSession.localCertificates)

        // The peer list is computed eagerly above, and the lambda only returns that same list.
        return z_2(tlsVersion, cipherSuite, localCertificates) {
            peerCertificates
        }
    }

    /**
     * With no root, null names give null, one name gives its repository entry itself, several
     * names give a new Node holding each looked-up entry, and an empty array falls through to
     * return null. With a root, each named entry is added to it and the root is returned,
     * unchanged for null or empty names. Names missing from nodeRepo add null.
     */
    fun collectInto(rootNode: Node?, names: Array<String>?, nodeRepo: Map<String, Node?>): Node? {
        var curr = rootNode
        if (curr == null) {
            if (names == null) return null
            if (names.size == 1) return nodeRepo[names[0]]
            if (names.size > 1) {
                val node = Node()
                for (name in names) {
                    node.add(nodeRepo[name])
                }
                return node
            }
        } else {
            if (names != null && names.size == 1) {
                curr.add(nodeRepo[names[0]])
                return curr
            }
            if (names != null && names.size > 1) {
                for (name in names) {
                    curr.add(nodeRepo[name])
                }
            }
        }
        return curr
    }

    /**
     * The start point and every segment go through one transformer, built over a two-element
     * scratch array and the matrix, and segment order is kept.
     */
    fun transformPath(`this`: PathData, matrix: Matrix): PathData {
        val src = FloatArray(2)
        val transformer = PointTransformer(src, matrix)
        // 转换起始点
        val newStart = PointMath.transform(PointPacking.pack(`this`.x, `this`.y), transformer)

        // 转换所有线段
        val newSegments = buildList {
            for (segment in `this`.segments) {
                add(segment.transform(transformer))
            }
        }

        return PathData(newSegments, PointMath.unpackX(newStart), PointMath.unpackY(newStart))
    }

