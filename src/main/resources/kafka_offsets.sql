-- Each project database holds the next offset to consume of every partition, per consumer group.
CREATE TABLE IF NOT EXISTS `kafka_offsets` (
  `consumer_group` VARCHAR(64) NOT NULL,
  `topic` VARCHAR(255) NOT NULL,
  `partition` SMALLINT NOT NULL,
  `offset` BIGINT NOT NULL,
  PRIMARY KEY (`consumer_group`, `topic`, `partition`)
);
