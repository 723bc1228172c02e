/*
 * Corrects a received Reed-Solomon codeword in place over GaloisField.DEFAULT. decode computes
 * syndromes; if any is nonzero, it runs the extended Euclidean algorithm to get the error locator
 * and evaluator. It then finds error locations by trying every nonzero field element, derives
 * magnitudes from the evaluator and the locator's formal derivative, and adds each magnitude into
 * the array. The result is the count of corrected symbols, or a ChecksumException when the errors
 * cannot be resolved.
 */
package app.reedsolomon;

import com.google.zxing.ChecksumException;

public final class ReedSolomonDecoder {
    private final GaloisField gf = GaloisField.DEFAULT;

    public int decode(int[] received, int twoS, int[] erasureBits) throws ChecksumException {
        GaloisPolynomial syndrome = new GaloisPolynomial(this.gf, received);
        int[] syndromeCoefficients = new int[twoS];
        boolean noError = true;
        int i = twoS;
        while (true) {
            if (i <= 0) {
                break;
            }
            int eval = syndrome.evaluateAt(this.gf.exp(i));
            // Syndromes are stored in reverse order: with twoS 4, the value at alpha^4 goes to
            // index 0 and the value at alpha^1 to index 3.
            syndromeCoefficients[twoS - i] = eval;
            if (eval != 0) {
                noError = false;
            }
            i--;
        }
        // All syndromes zero means the word is already valid, so nothing changes and 0 is
        // returned.
        if (!noError) {
            GaloisPolynomial knownErasureLocation = this.gf.one();
            if (erasureBits != null) {
                for (int erasure : erasureBits) {
                    int loc = this.gf.exp((received.length - 1) - erasure);
                    knownErasureLocation = knownErasureLocation.multiply(new GaloisPolynomial(this.gf, new int[]{this.gf.addOrSubtract(0, loc), 1}));
                }
            }
            GaloisPolynomial[] sigmaOmega = runEuclidean(this.gf.buildMonomial(twoS, 1), new GaloisPolynomial(this.gf, syndromeCoefficients), twoS);
            GaloisPolynomial sigma = sigmaOmega[0];
            GaloisPolynomial omega = sigmaOmega[1];
            int[] errorLocations = findErrorLocations(sigma);
            int[] errorMagnitudes = findErrorMagnitudes(omega, sigma, errorLocations);
            for (int i2 = 0; i2 < errorLocations.length; i2++) {
                // log gives each error's power counted from the last symbol, so with 10 symbols
                // alpha^3 maps to index 6. A power beyond the array length fails the checksum.
                int position = (received.length - 1) - this.gf.log(errorLocations[i2]);
                if (position >= 0) {
                    received[position] = this.gf.addOrSubtract(received[position], errorMagnitudes[i2]);
                } else {
                    throw ChecksumException.getChecksumInstance();
                }
            }
            return errorLocations.length;
        }
        return 0;
    }

    private GaloisPolynomial[] runEuclidean(GaloisPolynomial a, GaloisPolynomial b, int R) throws ChecksumException {
        if (a.getDegree() < b.getDegree()) {
            GaloisPolynomial temp = a;
            a = b;
            b = temp;
        }
        GaloisPolynomial rLast = a;
        GaloisPolynomial r = b;
        GaloisPolynomial tLast = this.gf.zero();
        GaloisPolynomial t = this.gf.one();
        // Each pass divides the previous remainder by the current one, keeping t as the running
        // multiplier of the syndrome polynomial. It stops once the remainder's degree drops below
        // R/2.
        while (r.getDegree() >= R / 2) {
            GaloisPolynomial rLastLast = rLast;
            GaloisPolynomial tLastLast = tLast;
            rLast = r;
            tLast = t;
            if (rLast.isZero()) {
                throw ChecksumException.getChecksumInstance();
            }
            r = rLastLast;
            GaloisPolynomial q = this.gf.zero();
            int denominatorLeadingTerm = rLast.getCoefficient(rLast.getDegree());
            int dltInverse = this.gf.inverse(denominatorLeadingTerm);
            // Long division: each step cancels r's leading term with a scaled shift of rLast and
            // adds that monomial to q.
            while (r.getDegree() >= rLast.getDegree() && !r.isZero()) {
                int degreeDiff = r.getDegree() - rLast.getDegree();
                q = q.add(this.gf.buildMonomial(degreeDiff, this.gf.multiply(r.getCoefficient(r.getDegree()), dltInverse)));
                r = r.addOrSubtract(rLast.multiplyByMonomial(degreeDiff, this.gf.multiply(r.getCoefficient(r.getDegree()), dltInverse)));
            }
            t = q.multiply(tLast).addOrSubtract(tLastLast).normalize();
        }
        // Both results are divided by the locator's constant term so the locator starts at 1; a
        // zero constant term cannot be scaled this way and fails.
        int sigmaTildeAtZero = t.getCoefficient(0);
        if (sigmaTildeAtZero != 0) {
            int inverse = this.gf.inverse(sigmaTildeAtZero);
            return new GaloisPolynomial[]{t.scale(inverse), r.scale(inverse)};
        }
        throw ChecksumException.getChecksumInstance();
    }

    private int[] findErrorLocations(GaloisPolynomial errorLocator) throws ChecksumException {
        int numErrors = errorLocator.getDegree();
        int[] result = new int[numErrors];
        int e = 0;
        // Each nonzero root of the locator is inverted to give an error location. Finding fewer
        // roots than the locator's degree fails the checksum.
        for (int i = 1; i < this.gf.getSize() && e < numErrors; i++) {
            if (errorLocator.evaluateAt(i) == 0) {
                result[e] = this.gf.inverse(i);
                e++;
            }
        }
        if (e == numErrors) {
            return result;
        }
        throw ChecksumException.getChecksumInstance();
    }

    private int[] findErrorMagnitudes(GaloisPolynomial errorEvaluator, GaloisPolynomial errorLocator, int[] errorLocations) {
        int errorLocatorDegree = errorLocator.getDegree();
        int[] formalDerivativeCoefficients = new int[errorLocatorDegree];
        // Coefficient i is multiplied by i and moved one degree down, stored with the highest
        // degree first.
        for (int i = 1; i <= errorLocatorDegree; i++) {
            formalDerivativeCoefficients[errorLocatorDegree - i] = this.gf.multiply(i, errorLocator.getCoefficient(i));
        }
        GaloisPolynomial formalDerivative = new GaloisPolynomial(this.gf, formalDerivativeCoefficients);
        int s = errorLocations.length;
        int[] result = new int[s];
        for (int i2 = 0; i2 < s; i2++) {
            int xiInverse = this.gf.inverse(errorLocations[i2]);
            int denominator = this.gf.inverse(formalDerivative.evaluateAt(xiInverse));
            // Each magnitude is the negated evaluator value divided by the derivative value, both
            // taken at the inverse of the location.
            result[i2] = this.gf.multiply(this.gf.addOrSubtract(0, errorEvaluator.evaluateAt(xiInverse)), denominator);
        }
        return result;
    }
}
