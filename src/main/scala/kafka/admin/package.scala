/*
 * Brings the implicit members of AdminUtilsEx, ZkUtilsEx's included, into scope across
 * kafka.admin.
 */
package kafka


package object admin extends AdminUtilsEx
