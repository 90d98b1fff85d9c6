/*
 * The three work stages that WorkStageSwitchMap numbers 1 to 3.
 */
package app.crashreport

enum class WorkStageType {
    FIRST,
    SECOND,
    THIRD,
}
