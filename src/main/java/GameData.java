/**
 * Type of the canvas's gameData field, which nothing reads or sets; it has no members of its own.
 */
final class GameData
{
}
