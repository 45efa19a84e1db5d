/*
 * Twelve plain constants with no fields, constructors or methods.
 */
package cn.com.quadarix.driver;

/**
 * 枚举用于判定不同打印机的驱动
 */
public enum PrintSimulate {
    LQ,
    MP,
    OKI,
	OLI,
    EPOSA,
    EPOSTP,
    EPOSM8,
	ZPL,
	ZPLC,

	EPOSGS8L,
	EPOSCPCLEG,
	EPOSCPCLCG
}
