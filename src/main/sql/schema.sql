-- The tables JDBCPersistence uses (PostgreSQL). Run as the jdbc_username of jdbc.properties.
CREATE SCHEMA IF NOT EXISTS main;

CREATE TABLE IF NOT EXISTS main.wrapper (
    id   serial PRIMARY KEY,
    name varchar,
    text text NOT NULL
);
