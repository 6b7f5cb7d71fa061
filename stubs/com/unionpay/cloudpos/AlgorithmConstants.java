// Stand-in for the UnionPay cloudpos AlgorithmConstants: extended by the project's AlgorithmConstantsExt.
package com.unionpay.cloudpos;

public interface AlgorithmConstants {
}
