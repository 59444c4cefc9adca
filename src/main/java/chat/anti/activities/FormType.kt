/*
 * Six constants naming form kinds, with NONE and FINISHED beside four topics.
 */
package chat.anti.activities

enum class FormType {
    NONE, PAYMENT, APPEAL, CONTENT, BUG, FINISHED
}
