package kafka

import kafka.utils.ZkUtilsEx

package object admin extends ZkUtilsEx with AdminUtilsEx
