/*
 * Checks Ed25519 signatures. verify decodes the public key A and the R half of the signature into
 * curve points through decompress and recoverX, and hashes R, A and the message with SHA-512 into
 * a scalar k. It then compares [S]B with R + [k]A using add, the double-and-add multiply and
 * equal. Points use extended coordinates where x = X/Z, y = Y/Z and T = XY/Z.
 */
package io.github.garnonor.octopbot.update

import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Minimal Ed25519 signature verification with no external dependencies.
 *
 * Only verification is implemented.
 */
object Ed25519 {

    private val TWO = BigInteger.valueOf(2)
    /**
     * Field prime; every coordinate is reduced modulo it.
     */
    private val p = TWO.pow(255).subtract(BigInteger.valueOf(19))
    /**
     * Order of the base point's subgroup: S at or above it is rejected, and k is reduced by it.
     */
    private val q = TWO.pow(252).add(BigInteger("27742317777372353535851937790883648493"))
    /**
     * Curve constant d = -121665/121666 mod p, used by the addition law and by recoverX.
     */
    private val d = BigInteger.valueOf(-121665).mod(p)
        .multiply(BigInteger.valueOf(121666).modInverse(p)).remainder(p)
    /**
     * Square root of -1 modulo p, used when the first candidate root squares to -xx.
     */
    private val sqrtM1 = TWO.modPow(p.subtract(BigInteger.ONE).divide(BigInteger.valueOf(4)), p)

    /**
     * Neutral point (0, 1), so multiply by zero returns it.
     */
    private val identity = Point(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO)

    /**
     * Base point with y = 4/5 and the x whose bit 0 is clear.
     */
    private val base: Point = run {
        val y = BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(p)).remainder(p)
        val x = recoverX(y, sign = false)!!
        Point(x, y, BigInteger.ONE, x.multiply(y).remainder(p))
    }

    /**
     * Verifies a raw Ed25519 signature.
     *
     * @param publicKey  32-byte raw public key.
     * @param message    the signed message.
     * @param signature  64-byte raw signature (R || S).
     */
    @Throws(NoSuchAlgorithmException::class)
    fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        if (publicKey.size != 32 || signature.size != 64) return false
        val a = decompress(publicKey) ?: return false
        val rBytes = signature.copyOfRange(0, 32)
        val r = decompress(rBytes) ?: return false
        val s = littleEndian(signature.copyOfRange(32, 64))
        if (s >= q) return false

        val sha512 = MessageDigest.getInstance("SHA-512")
        sha512.update(rBytes)
        sha512.update(publicKey)
        sha512.update(message)
        // The 64-byte digest is read little-endian and reduced mod q.
        val k = littleEndian(sha512.digest()).remainder(q)

        // Check [S]B == R + [k]A
        val lhs = multiply(s, base)
        val rhs = add(r, multiply(k, a))
        return equal(lhs, rhs)
    }

    private class Point(val x: BigInteger, val y: BigInteger, val z: BigInteger, val t: BigInteger)

    /**
     * The same formula also doubles a point, which multiply relies on; the final mod(p) puts each
     * coordinate into 0..p-1.
     */
    private fun add(a: Point, b: Point): Point {
        // Extended twisted Edwards coordinates
        val aA = a.y.subtract(a.x).multiply(b.y.subtract(b.x)).remainder(p)
        val bA = a.y.add(a.x).multiply(b.y.add(b.x)).remainder(p)
        val c = TWO.multiply(a.t).multiply(b.t).multiply(d).remainder(p)
        val dd = TWO.multiply(a.z).multiply(b.z).remainder(p)
        val e = bA.subtract(aA)
        val f = dd.subtract(c)
        val g = dd.add(c)
        val h = bA.add(aA)
        return Point(
            e.multiply(f).mod(p),
            g.multiply(h).mod(p),
            f.multiply(g).mod(p),
            e.multiply(h).mod(p),
        )
    }

    /**
     * Scans bits from least significant: for scalar 5 (binary 101), P is added at bit 0 and 4P at
     * bit 2, giving 5P.
     */
    private fun multiply(scalar: BigInteger, point: Point): Point {
        var result = identity
        var addend = point
        for (bit in 0 until scalar.bitLength()) {
            if (scalar.testBit(bit)) result = add(result, addend)
            addend = add(addend, addend)
        }
        return result
    }

    /**
     * Cross-multiplying by the other Z lets equal affine points with different Z match; T is not
     * compared.
     */
    private fun equal(a: Point, b: Point): Boolean {
        if (a.x.multiply(b.z).subtract(b.x.multiply(a.z)).mod(p) == BigInteger.ZERO &&
            a.y.multiply(b.z).subtract(b.y.multiply(a.z)).mod(p) == BigInteger.ZERO
        ) return true
        return false
    }

    private fun recoverX(y: BigInteger, sign: Boolean): BigInteger? {
        if (y >= p) return null
        val xx = y.multiply(y).subtract(BigInteger.ONE)
            .multiply(d.multiply(y).multiply(y).add(BigInteger.ONE).modInverse(p)).mod(p)
        if (xx == BigInteger.ZERO) return if (sign) null else BigInteger.ZERO
        // Candidate root xx^((p+3)/8), whose square is either xx or -xx.
        var x = xx.modPow(p.add(BigInteger.valueOf(3)).divide(BigInteger.valueOf(8)), p)
        if (x.multiply(x).subtract(xx).mod(p) != BigInteger.ZERO) {
            x = x.multiply(sqrtM1).remainder(p)
        }
        if (x.multiply(x).subtract(xx).mod(p) != BigInteger.ZERO) return null
        // Since p is odd, p - x flips bit 0, choosing the root that matches sign.
        if (x.testBit(0) != sign) x = p.subtract(x)
        return x
    }

    private fun decompress(bytes: ByteArray): Point? {
        val value = littleEndian(bytes)
        // Bit 255 carries the sign of x, and the lower bits give y.
        val y = value.clearBit(255)
        val x = recoverX(y, value.testBit(255)) ?: return null
        return Point(x, y, BigInteger.ONE, x.multiply(y).remainder(p))
    }

    /** EdDSA integers are encoded little-endian; BigInteger is big-endian. */
    private fun littleEndian(bytes: ByteArray): BigInteger =
        BigInteger(1, bytes.reversedArray())
}
