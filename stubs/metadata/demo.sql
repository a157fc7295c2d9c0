-- The database of the registry's project "demo" and its feature group tables. Load it with
-- src/main/resources/kafka_offsets.sql after it.
CREATE DATABASE IF NOT EXISTS `demo`;
USE `demo`;
CREATE TABLE IF NOT EXISTS `sales_1` (
  `id` INT NOT NULL,
  `units` BIGINT,
  `price` DOUBLE,
  `name` VARCHAR(100),
  `active` TINYINT,
  `total` DECIMAL(10,2),
  `day` DATE,
  `ts` TIMESTAMP(6) NULL,
  `payload` VARBINARY(100),
  PRIMARY KEY (`id`)
);
